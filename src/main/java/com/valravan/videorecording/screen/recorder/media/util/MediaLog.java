/*
 * Gates Android logging behind a process-wide switch, writing every message under one fixed log
 * tag with the thread name and caller tag folded into the text.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.util.Log;

public class MediaLog {
    /**
     * This starts false, so nothing is logged until setEnabled(true).
     */
    private static boolean enabled;

    public static void setEnabled(boolean isEnabled) {
        MediaLog.enabled = isEnabled;
    }

    public static void logInfo(String tag, String msg) {
        if (enabled) {
            Log.i("DuMediaSDK", buildMessage(tag, msg));
        }
    }

    public static void logWarn(String tag, String msg) {
        if (enabled) {
            Log.w("DuMediaSDK", buildMessage(tag, msg));
        }
    }

    public static void logError(String tag, String msg) {
        if (enabled) {
            Log.e("DuMediaSDK", buildMessage(tag, msg));
        }
    }

    public static void logThrowable(String tag, String msg, Throwable throwable) {
        if (enabled) {
            Log.e("DuMediaSDK", buildMessage(tag, msg), throwable);
        }
    }

    /**
     * Prefixes the message with the current thread name and the tag.
     */
    private static String buildMessage(String tag, String msg) {
        // E.g. tag mcut on thread main gives "{main}[mcut] msg".
        return new StringBuffer()
                .append("{").append(Thread.currentThread().getName()).append("}")
                .append("[").append(tag).append("] ")
                .append(msg)
                .toString();
    }
}
