/*
 * Holds three fixed integer ids, zero to two, as public constants.
 */
package com.prilano.library.video;

public class BR {

    public static final int _all = 0;

    public static final int detailModel = 1;

    public static final int settngModel = 2;
}
