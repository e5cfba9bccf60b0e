/*
 * Thin wrapper over android.util.Log that writes every message under the single tag DURecorder,
 * prefixed with the thread name and the caller's tag. Logging and the fail methods act only when
 * FeatureFlags.DEBUG was true when the class loaded; otherwise each method does nothing.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.util.Log;

import com.valravan.videorecording.screen.recorder.config.FeatureFlags;

public class Logger {

    private static final String TAG = "DURecorder";

    private static boolean debugEnabled = FeatureFlags.DEBUG;

    public static void info(String tag, String message) {
        if (debugEnabled) {
            Log.i(TAG, formatMessage(tag, message));
        }
    }

    public static void info(String tag, String message, Throwable th) {
        if (debugEnabled) {
            Log.i(TAG, formatMessage(tag, message), th);
        }
    }

    public static void warn(String tag, String message) {
        if (debugEnabled) {
            Log.w(TAG, formatMessage(tag, message));
        }
    }

    public static void warn(String tag, String message, Throwable throwable) {
        if (debugEnabled) {
            Log.w(TAG, formatMessage(tag, message), throwable);
        }
    }

    @Deprecated
    public static void debug(String tag, String message) {
        if (debugEnabled) {
            Log.d(TAG, formatMessage(tag, message));
        }
    }

    public static void error(String tag, String message) {
        if (debugEnabled) {
            Log.e(TAG, formatMessage(tag, message));
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (debugEnabled) {
            Log.e(TAG, formatMessage(tag, message), throwable);
        }
    }

    /**
     * On the main thread, tag FileHelper and message x give {main}[FileHelper] x.
     */
    private static String formatMessage(String tag, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("{").append(Thread.currentThread().getName()).append("}");
        sb.append("[").append(tag).append("]").append(" ").append(message);
        return sb.toString();
    }

    /**
     * Throws IllegalStateException only while debugging is enabled; otherwise the caller carries
     * on past this point without any sign.
     */
    public static void fail(String message) {
        if (debugEnabled) {
            throw new IllegalStateException(message, null);
        }
    }

    public static void fail(String message, Throwable throwable) {
        if (debugEnabled) {
            throw new IllegalStateException(message, throwable);
        }
    }
}
