/*
 * Holds fixed integer ids for three named entries, counting up from zero.
 */
package com.prilano.library;

public class BR {
  public static final int _all = 0;

  public static final int detailModel = 1;

  public static final int settngModel = 2;
}
