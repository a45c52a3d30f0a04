/*
 * Writes error, info and throwable lines to the Android log, all under the same tag.
 */
package com.evvifen.enterprise.utils;

import android.util.Log;

/**
 * Log output under one tag.
 */
public class Logger {
    private static final String TAG = "enterprise";

    public static void error(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logThrowable(Throwable throwable) {
        // The throwable's own text is the message, and its stack trace follows it.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
