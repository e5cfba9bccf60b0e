/*
 * Writes notify-library messages to logcat under the "notify" tag: debug at debug level and log at
 * info level.
 */
package com.daldato.library.dxbase;

import android.util.Log;

/**
 * Debug log of the notify storage and screens; callers check DxConfig.DEBUG first.
 */
public class VideoEditSession {

    private static final String TAG = "notify";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String message, Throwable error) {
        Log.d(TAG, message, error);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
