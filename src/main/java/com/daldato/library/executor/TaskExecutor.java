/*
 * Provides static entry points for background work. A single-thread scheduler works at once, while
 * a bounded thread pool plus main-thread and internal HandlerThread handlers exist only after
 * init. When DxConfig.safeMode is set, each task is wrapped in SafeRunnable before it reaches
 * either executor. init must run on a thread with a Looper before submit is called, because
 * executor is null until then.
 */
package com.daldato.library.executor;

import android.os.Handler;
import android.os.HandlerThread;

import com.daldato.library.dxbase.DxConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务执行器，Run and forget
 */
public class TaskExecutor {
    private static ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    private static ExecutorService executor;
    private static Handler mainHandler;
    private static HandlerThread internalThread;
    private static Handler internalHandler;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static boolean initialized;

    // When the pool and queue are full, block the caller until the queue has room
    private static RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {
                // put blocks the submitting thread until a queue slot frees up; if that thread is
                // interrupted, the task is not queued and only the trace is printed.
                executor.getQueue().put(r);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    public static Future<?> submit(Runnable task) {
        if (DxConfig.safeMode) {
            // The returned Future then completes normally even when the task throws, because
            // SafeRunnable catches the throwable.
            return executor.submit(new SafeRunnable(task));
        }

        return executor.submit(task);
    }

    /**
     * Runs the task once on the scheduler thread, without init.
     */
    public static void execute(Runnable task) {
        scheduler.execute(DxConfig.safeMode ? new SafeRunnable(task) : task);
    }

    /**
     * Runs the task once on the scheduler thread after delayMillis, without init.
     */
    public static void schedule(Runnable task, long delayMillis) {
        scheduler.schedule(DxConfig.safeMode ? new SafeRunnable(task) : task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void init() {

        // Repeated calls return here, so only one pool and one handler thread are created.
        if (initialized) {
            return;
        }
        ThreadFactory factory = new ThreadFactory() {
            int count = 0;
            @Override
            public Thread newThread(Runnable r) {
                count++;
                Thread t = new Thread(r, "generic-pool-" + count);
                // Non-daemon pool threads keep the JVM alive while they exist, and each idles out
                // after 60 seconds.
                t.setDaemon(false);

                // Priority 3 is below Thread.NORM_PRIORITY (5), favouring foreground threads.
                t.setPriority(3);

                return t;
            }
        };

        // With a core size of 0, a new thread starts only when none exist or the queue is full; on
        // 4 CPUs, up to 16 tasks wait, up to 16 threads run, and further callers block in
        // rejectionHandler.
        int nMaxThread = cpuCount * 4;
        executor = new ThreadPoolExecutor(0, nMaxThread, 60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(nMaxThread), factory, rejectionHandler);

        // Create a handler on the calling thread's looper
        mainHandler = new Handler();

        /* Also create an internal handler thread */
        internalThread = new HandlerThread("internal");
        internalThread.setPriority(4);
        internalThread.start();
        // getLooper waits until the started thread has prepared its Looper, so start must come
        // first.
        internalHandler = new Handler(internalThread.getLooper());

        initialized = true;
    }

    /**
     * Prints what the task throws instead of ending the thread that runs it.
     */
    static final class SafeRunnable implements Runnable {
        private final Runnable task;

        SafeRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
