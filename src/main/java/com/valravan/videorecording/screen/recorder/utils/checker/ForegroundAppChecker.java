/*
 * Concrete checker that polls on its own background HandlerThread, created once per process with a
 * single instance built from the application context. The mode field picks what each poll asks
 * UsageAccessUtils for: 1 the last used package, 2 the last used activity, each with an argument
 * of 5000.
 */
package com.valravan.videorecording.screen.recorder.utils.checker;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;

/**
 * Checks the current foreground package or activity.
 */
public class ForegroundAppChecker extends AbstractTopComponentChecker {
    private static final String TAG = AbstractTopComponentChecker.class.getSimpleName();

    private int mode = 1; // 1 package, 2 activity

    private static ForegroundAppChecker instance;

    /**
     * Double-checked creation: the lock is taken only while no instance exists, and the second
     * null test keeps two racing callers from starting two threads.
     */
    public static ForegroundAppChecker getInstance(Context context) {
        if (instance == null) {
            synchronized (ForegroundAppChecker.class) {
                if (instance == null) {
                    HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
                    thread.start();
                    instance = new ForegroundAppChecker(context.getApplicationContext(), thread.getLooper());
                }
            }
        }
        return instance;
    }

    private ForegroundAppChecker(Context context, Looper looper) {
        super(context, looper);
    }

    @Override
    protected String getTopComponent(Context context) {
        if (mode == 1) {
            return UsageAccessUtils.getLastUsedPackage(context, 5 * 1000);
        } else if (mode == 2) {
            return UsageAccessUtils.getLastUsedActivity(context, 5 * 1000);
        }
        // Any other mode returns null, which the base class ignores, so no change is ever
        // reported.
        return null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
    }
}
