/*
 * Runs repeating poll tasks on the main looper or on a lazily started "Poller" background thread,
 * keyed by each task's what code. scheduleOn records the task in a shared table and posts a
 * message. The handler looks the task up, calls poll with the message's object, and then either
 * stops or posts again after the task's current delay. Both handlers read the same table, so
 * removing a task makes the next delivered message end its loop.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

public class MessagePoller {
    private volatile Handler mainHandler;
    private volatile Handler pollerHandler;
    /**
     * Guarded by its own lock because handlers read it on their threads while schedule and cancel
     * write it from the callers' threads.
     */
    private final SparseArray<PollTask> tasks = new SparseArray<>();
    private boolean stopped = false;

    /**
     * Synchronized so that at most one handler of each kind is created; getLooper waits until the
     * new thread has prepared its looper.
     */
    private synchronized Handler obtainHandler(boolean onMain) {
        if (onMain) {
            if (mainHandler == null) {
                mainHandler = createHandler(Looper.getMainLooper());
            }
            return mainHandler;
        }

        if (pollerHandler == null) {
            HandlerThread thread = new HandlerThread("Poller");
            thread.start();
            pollerHandler = createHandler(thread.getLooper());
        }
        return pollerHandler;
    }

    @SuppressLint("HandlerLeak")
    private Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                PollTask task;
                synchronized (tasks) {
                    task = tasks.get(what);
                }
                // A missing task was cancelled or released after this message was queued, so
                // returning without reposting ends the loop.
                if (task == null) {
                    return;
                }
                Object obj = msg.obj;
                // Each repost reads delayMillis afresh, so setDelayMillis takes effect from the
                // next round.
                if (task.poll(obj)) {
                    // need to stop
                    removeMessages(what);
                } else {
                    Message m = Message.obtain();
                    m.what = what;
                    m.obj = obj;
                    sendMessageDelayed(m, task.delayMillis);
                }
            }
        };
    }

    public void schedule(PollTask task) {
        scheduleOn(task, true, true);
    }

    public void scheduleOn(PollTask task, boolean onMain, boolean delay) {
        if (task == null || stopped) {
            return;
        }
        Handler handler = obtainHandler(onMain);
        synchronized (tasks) {
            tasks.put(task.what, task);
        }
        // Clearing queued messages first keeps one loop per code, so scheduling the same what
        // again restarts the wait rather than running two loops.
        handler.removeMessages(task.what);
        Message m = Message.obtain();
        m.what = task.what;
        m.obj = task.payload;
        if (delay) {
            handler.sendMessageDelayed(m, task.delayMillis);
        } else {
            handler.sendMessage(m);
        }
    }

    public void cancel(PollTask task) {
        cancelOn(task, true);
    }

    public void cancelOn(PollTask task, boolean onMain) {
        if (task == null || stopped) {
            return;
        }
        Handler handler = obtainHandler(onMain);
        // Only this handler's messages are removed, so onMain should match the value used when
        // scheduling; dropping the table entry still ends a loop on the other handler at its next
        // message.
        handler.removeMessages(task.what);
        synchronized (tasks) {
            tasks.remove(task.what);
        }
    }

    /**
     * Stops for good: pending polls are dropped, the poller thread ends, and later schedule and
     * cancel calls do nothing.
     */
    public synchronized void release() {
        stopped = true;
        synchronized (tasks) {
            tasks.clear();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (pollerHandler != null) {
            pollerHandler.removeCallbacksAndMessages(null);
            pollerHandler.getLooper().quit();
        }
    }

    /**
     * A second task with the same what replaces the first in the table; payload becomes the first
     * message's object and is passed to every poll.
     */
    public static abstract class PollTask {
        private long delayMillis;
        private int what;
        private Object payload;

        public PollTask(int delayMillis, int what) {
            this.delayMillis = delayMillis;
            this.what = what;
        }

        public void setDelayMillis(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public abstract boolean poll(Object obj);
    }
}
