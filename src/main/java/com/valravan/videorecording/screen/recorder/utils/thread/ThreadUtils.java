/*
 * Each target is a static object built lazily behind a synchronized getter, so it is created once,
 * whichever thread asks first. The main-thread names all end in the main Handler, the pool names
 * in the pool's execute, and the delayed background names in one HandlerThread's Handler. Only
 * handler-posted work can be dropped: cancelTask removes it from both handlers, while tasks handed
 * to the pool can't be taken back.
 */
package com.valravan.videorecording.screen.recorder.utils.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * The app's thread helpers. Work goes to one of three places: the main thread, a pool of
 * background workers, or one background handler thread that also takes delayed work and can drop
 * it again. The callers name these targets in several ways; each name below is one of them.
 */
public class ThreadUtils {

    /**
     * Rebuilt whenever the main looper differs from the one it holds.
     */
    private static Handler mainHandler;
    /**
     * Its thread is started once and never quit, so it lasts as long as the process.
     */
    private static Handler workerHandler;
    private static Executor pool;

    /**
     * Starts the background thread and pool up front; every helper also starts them on first use.
     */
    public static void init() {
        // Calling init is optional; it only moves the start-up cost ahead of the first task.
        getWorkerHandler();
        getPool();
    }

    public static boolean isMainThread() {
        // A thread without a looper gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static synchronized Handler getMainHandler() {
        // The main looper is checked each time, so a handler is never left on a looper that
        // has been replaced.
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static synchronized Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("ThreadUtils-worker",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            workerHandler = new Handler(thread.getLooper());
        }
        return workerHandler;
    }

    private static synchronized Executor getPool() {
        if (pool == null) {
            // Two workers at once, up to six when more than four tasks wait.
            pool = new DynamicThreadPool(new LinkedList<Runnable>(), 2, 6, 4,
                    Thread.NORM_PRIORITY - 1);
        }
        return pool;
    }

    /** Runs the task at once on the main thread, or posts it there from any other thread. */
    public static void runOnUiThread(Runnable task) {
        if (isMainThread()) {
            // Runs synchronously, so the task has finished when the call returns; from other
            // threads the call returns at once.
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }

    /**
     * Same as runOnUiThread; the other short names below likewise only forward.
     */
    public static void runOnMainThread(Runnable task) {
        runOnUiThread(task);
    }

    public static void runOnMain(Runnable task) {
        runOnUiThread(task);
    }

    /** Posts the task to the main thread; it runs after what is already queued there. */
    public static void post(Runnable task) {
        // Unlike runOnUiThread, this never runs the task inline, even on the main thread.
        getMainHandler().post(task);
    }

    public static void postOnUiThread(Runnable task) {
        post(task);
    }

    public static void postToMainThread(Runnable task) {
        post(task);
    }

    public static void postToUiThread(Runnable task) {
        post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        // Runs on the main thread; cancelTask can remove it before it runs.
        getMainHandler().postDelayed(task, delayMillis);
    }

    public static void runDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void executeDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    /** Runs the task on a pool worker. */
    public static void execute(Runnable task) {
        // Goes through getPool, so the pool is created on first use.
        getPool().execute(task);
    }

    public static void runAsync(Runnable task) {
        execute(task);
    }

    public static void runInBackground(Runnable task) {
        execute(task);
    }

    public static void runOnBackground(Runnable task) {
        execute(task);
    }

    public static void runOnBackgroundThread(Runnable task) {
        execute(task);
    }

    public static void runOnWorkerThread(Runnable task) {
        execute(task);
    }

    /** Runs the task on the background handler thread after the delay; cancelTask drops it. */
    public static void runOnWorkerThreadDelayed(Runnable task, long delayMillis) {
        getWorkerHandler().postDelayed(task, delayMillis);
    }

    public static void runAsyncDelayed(Runnable task, long delayMillis) {
        runOnWorkerThreadDelayed(task, delayMillis);
    }

    public static void runInBackgroundDelayed(Runnable task, long delayMillis) {
        runOnWorkerThreadDelayed(task, delayMillis);
    }

    /** Drops the task wherever it still waits: on the main thread or the background thread. */
    public static void cancelTask(Runnable task) {
        getMainHandler().removeCallbacks(task);
        // removeCallbacks matches the same Runnable instance, so the caller must pass the object
        // it posted; a task already running is not stopped. This call also starts the worker
        // thread if it does not exist yet.
        getWorkerHandler().removeCallbacks(task);
    }
}
