/*
 * Tells whether the caller runs on the main thread, and hands background work to TaskExecutor.
 */
package com.daldato.library.dxbase;

import android.os.Looper;

import com.daldato.library.executor.TaskExecutor;

public class ThreadHelper {

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper and so counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runAsync(Runnable task) {
        TaskExecutor.execute(task);
    }
}
