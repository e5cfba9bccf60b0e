package com.valravan.videorecording.screen.recorder.media.report;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.media.callback.ErrorCallback;

/**
 * Error reporters
 * dispatches errors, throwables and messages to the registered log listeners
 *
 */
public class ErrorReporter {

    private static boolean initialized = false;

    private static ErrorCallback[] listeners;

    /**
     * registers the log listeners, null entries are skipped
     * @param context context
     * @param errorListener log listener, may be null
     */
    public static synchronized void init(Context context, ErrorCallback ... errorListener) {
        context = context.getApplicationContext();

        initialized = true;

        // Non-null listeners are packed to the front of tmp and cnt counts them, so {a, null, b}
        // becomes a two-entry array.
        int cnt = 0;
        ErrorCallback[] tmp = null;
        if (errorListener != null) {
            tmp = new ErrorCallback[errorListener.length];
            for (ErrorCallback listener: errorListener) {
                if (listener != null) {
                    tmp[cnt] = listener;
                    cnt++;
                }
            }
        }

        // After init the array is never null, only possibly empty, so the dispatch loops need no
        // null check.
        listeners = new ErrorCallback[cnt];
        if (cnt > 0) {
            System.arraycopy(tmp, 0, listeners, 0, cnt);
        }
    }

    /**
     * Every dispatch method throws IllegalStateException until init has run once.
     */
    private static synchronized void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("init() Not called before call this method");
        }
    }

    public static void report(Throwable throwable) {
        checkInitialized();

        for (ErrorCallback l : listeners) {
            l.onError(throwable);
        }
    }

    public static void report(String tag, Throwable throwable) {
        checkInitialized();

        for (ErrorCallback l : listeners) {
            l.onError(tag, throwable);
        }
    }

    public static void report(
            String level, String tag, String msg) {
        checkInitialized();

        for (ErrorCallback l: listeners) {
            l.onCounter(level, tag, msg);
        }
    }
}
