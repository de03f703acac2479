/*
 * Each method forwards to android.util.Log after passing the message through String.valueOf, so a
 * null message is logged as the text "null". The one-argument forms and printStackTrace use the
 * shared TAG.
 */
package com.prilano.library.util;

import android.util.Log;

/**
 * Log helpers. The one-argument forms log under {@link #TAG}; the others under the tag given.
 */
public final class Logs {

    public static final String TAG = "Prilano";

    private Logs() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    /**
     * Logs at error level under TAG. The message is the throwable's toString ("null" for a null
     * throwable), followed by its stack trace.
     */
    public static void printStackTrace(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
