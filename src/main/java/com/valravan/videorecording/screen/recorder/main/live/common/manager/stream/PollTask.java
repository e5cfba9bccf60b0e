/*
 * Runs a subclass's poll repeatedly on its own HandlerThread. start creates the thread and posts
 * EVT_START. Each EVT_START calls poll and then onPollFinished, and reposts itself after interval
 * milliseconds. stop clears the queue and quits the thread. postResult hands a result to onResult
 * on that same thread.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 轮询任务执行器。自动在HandlerThread中执行。
 * 每次执行之间有指定的间隔时间。
 */
public abstract class PollTask<T> {
    /**
     * Thirty seconds. setInterval takes effect from the next repost, since each repost reads
     * interval at that moment.
     */
    protected static long defaultInterval = 30 * 1000;//ms
    protected T target;
    protected long interval = defaultInterval;
    private boolean running;
    /**
     * Lets onStart tell the first start apart from later restarts after stop.
     */
    private boolean firstRun = true;

    private HandlerThread pollThread;
    private Handler pollHandler;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * 开始轮询任务
     */
    public void start(T target) {
        // A second start while running is ignored, including its new target.
        if (!running) {
            running = true;
            this.target = target;
            // When polling is disabled, no thread or handler is created here, but onStart still
            // runs.
            if (isPollingEnabled()) {
                //开启轮询任务
                pollThread = new HandlerThread("PollData");
                pollThread.start();
                pollHandler = createHandler(pollThread.getLooper());
                //发送最初的消息
                Message msg = pollHandler.obtainMessage(EVT_START);
                pollHandler.sendMessage(msg);
            }
            // onStart runs on the caller's thread after the first EVT_START is queued, so the
            // first poll may already be under way.
            onStart(firstRun);
        }
        if (firstRun) {
            firstRun = false;
        }
    }

    private static final int EVT_START = 0;
    private static final int EVT_RESULT = 1;

    /**
     * 创建处理消息循环的Handler。
     */
    protected Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case EVT_START: {
                        // Checked again because a message can already be dequeued when stop clears
                        // the queue.
                        if (running) {
                            poll();
                            onPollFinished();
                            //发送下一次的消息
                            Message next = pollHandler.obtainMessage(EVT_START);
                            // The delay counts from the end of poll. With a 2 s poll and a 30 s
                            // interval, polls start about 32 s apart.
                            pollHandler.sendMessageDelayed(next, interval);
                        }
                        break;
                    }
                    case EVT_RESULT: {
                        // Handling a result never reschedules, and onPollFinished runs only if
                        // onResult returns true.
                        boolean goon = onResult(msg.obj);
                        if (goon) {
                            onPollFinished();
                        }
                        break;
                    }
                }

            }
        };
    }

    protected void onStart(boolean firstTime) {

    }

    /**
     * 把结果投递到轮询线程中处理。
     */
    protected void postResult(Object result) {
        // Before the first start, the result is dropped.
        if (pollHandler != null) {
            Message msg = pollHandler.obtainMessage(EVT_RESULT, result);
            msg.sendToTarget();
        }
    }

    /**
     * 返回true，表示开启轮询线程。
     * 返回false，表示不开启轮询线程。
     */
    protected boolean isPollingEnabled() {
        return true;
    }

    /**
     * 立即发起一个轮询。intavel不变。
     */
    public void refresh() {
        if (running && pollHandler != null) {
            // Clearing the queue cancels the pending delayed tick and queued results, so the
            // immediate poll doesn't run alongside the old schedule. That poll then reschedules
            // with the same interval.
            pollHandler.removeCallbacksAndMessages(null);
            //发送下一次的消息
            Message next = pollHandler.obtainMessage(EVT_START);
            pollHandler.sendMessage(next);
        }
    }

    public void stop() {
        if (running) {
            // Clearing running first makes an EVT_START already in progress skip rescheduling.
            // quit then ends the looper.
            running = false;
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (pollThread != null) {
                pollThread.quit();
            }
            onStop();
            // target is cleared after onStop, so subclasses can still use it there.
            target = null;
        }
    }

    protected void onStop() {

    }

    public void dispose() {
        stop();
    }

    /**
     * 轮询操作任务
     */
    protected abstract void poll();

    /**
     * 处理投递的结果。返回true时会调用onPollFinished()。
     */
    protected boolean onResult(Object obj) {
        return false;
    }

    /**
     * 每次轮询完成后调用。
     */
    protected abstract void onPollFinished();
}
