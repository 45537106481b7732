/*
 * Static wrappers over android.util.Log that all use one tag. Each method picks a log level and a
 * line prefix, such as "!" for warnings, "!!" for errors and "HTTP:" for traffic, so one kind of
 * line can be filtered by its marker.
 */
package com.dorbefen.locationmanager;

import android.util.Log;

/**
 * The library's log, under the tag "TSLocationManager".
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";

    public static void header(String message) {
        // The leading newline sets a header block apart from earlier lines, and footer closes the
        // block with a bare "***".
        Log.i(TAG, "\n*** " + message + " ***");
    }

    public static void footer() {
        Log.i(TAG, "***");
    }

    public static void print(String message) {
        Log.i(TAG, "* " + message);
    }

    public static void event(String message) {
        Log.i(TAG, "> Event: " + message);
    }

    public static void debug(String message) {
        Log.d(TAG, "- " + message);
    }

    public static void info(String message) {
        Log.i(TAG, "- " + message);
    }

    public static void notice(String message) {
        Log.i(TAG, "+ " + message);
    }

    public static void warn(String message) {
        Log.w(TAG, "! " + message);
    }

    public static void error(String message) {
        Log.e(TAG, "!! " + message);
    }

    public static void http(String message) {
        Log.i(TAG, "HTTP: " + message);
    }
}
