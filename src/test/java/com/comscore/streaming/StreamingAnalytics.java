/*
 * The host's part, not the app's: comScore's StreamingAnalytics does its work in a native library
 * built only for devices, and Robolectric cannot instrument its class to stub that library. Under
 * Robolectric this class, first on the test class path, takes its place; the app only constructs it.
 */
package com.comscore.streaming;

public class StreamingAnalytics {
}
