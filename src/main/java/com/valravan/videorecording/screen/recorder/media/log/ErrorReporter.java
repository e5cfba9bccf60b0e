package com.valravan.videorecording.screen.recorder.media.log;

import android.content.Context;

/**
 * Error reporters
 * dispatches errors, throwables and messages to the registered log listeners
 *
 */
public class ErrorReporter {

    private static boolean initialized = false;

    private static LogListener[] listeners;

    /**
     * registers the log listeners, null entries are skipped
     * @param context context
     * @param errorListener log listener, may be null
     */
    public static synchronized void init2(Context context, LogListener ... errorListener) {
        context = context.getApplicationContext();

        initialized = true;

        // Non-null listeners are packed to the front of tmp and cnt counts them, so {a, null, b}
        // becomes a two-entry array.
        int cnt = 0;
        LogListener[] tmp = null;
        if (errorListener != null) {
            tmp = new LogListener[errorListener.length];
            for (LogListener listener: errorListener) {
                if (listener != null) {
                    tmp[cnt] = listener;
                    cnt++;
                }
            }
        }

        // After init2 the array is never null, only possibly empty, so the dispatch loops need no
        // null check.
        listeners = new LogListener[cnt];
        if (cnt > 0) {
            System.arraycopy(tmp, 0, listeners, 0, cnt);
        }
    }

    /**
     * Every dispatch method throws IllegalStateException until init2 has run once.
     */
    private static synchronized void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("init() Not called before call this method");
        }
    }

    public static void dispatchThrowable(Throwable throwable) {
        checkInitialized();

        for (LogListener l : listeners) {
            l.logThrowable(throwable);
        }
    }

    public static void dispatchError(String tag, Throwable throwable) {
        checkInitialized();

        for (LogListener l : listeners) {
            l.logError(tag, throwable);
        }
    }

    public static void dispatchMessage(
            String level, String tag, String msg) {
        checkInitialized();

        for (LogListener l: listeners) {
            l.logMessage(level, tag, msg);
        }
    }
}
