package com.prilano.radio.library;

/**
 * Ids of the bindable variables of this package's data-binding layouts; _all (0) stands for every
 * property.
 */
public class BR {
    public static final int _all = 0;

    public static final int detailModel = 1;

    public static final int settngModel = 2;
}
