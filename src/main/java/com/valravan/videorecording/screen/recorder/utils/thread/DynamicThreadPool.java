/*
 * Executor that keeps coreSize worker threads draining a shared queue and adds workers up to
 * maxSize when the backlog grows. The queue object is the one lock and wait/notify monitor for the
 * queue, the workers array and workerCount. Extra workers end themselves once the queue is empty,
 * shrinking the pool back to coreSize.
 */
package com.valravan.videorecording.screen.recorder.utils.thread;

import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.Queue;
import java.util.concurrent.Executor;

public class DynamicThreadPool implements Executor {

    private final Queue<Runnable> taskQueue;
    private final Thread[] workers;
    private final int coreSize;
    private final int maxSize;
    private final int priority;
    private int workerCount;
    private final int queueThreshold;

    private int poolId = 0;

    private volatile boolean running = true;

    private static int poolCount = 0;

    public DynamicThreadPool(Queue<Runnable> taskQueue, int coreSize, int maxSize, int queueThreshold, int priority) {
        this.taskQueue = taskQueue;
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.queueThreshold = queueThreshold;
        this.priority = priority;
        poolId = poolCount;
        poolCount++;

        // Sized for maxSize so workers added later have slots; only the first coreSize are started
        // here.
        workers = new Thread[this.maxSize];
        for (int index = 0; index < this.coreSize; index++) {
            workers[index] = new Worker(poolId, index, priority);
            workers[index].start();
        }
        workerCount = this.coreSize;
    }

    @Override
    public void execute(Runnable task) {
        if (task == null) {
            return;
        }

        synchronized (taskQueue) {
            // A worker is added when none exist or the backlog exceeds queueThreshold; e.g.
            // coreSize 2, maxSize 4, threshold 3: a task arriving with 4 already queued starts a
            // third worker.
            if (workerCount < maxSize && (workerCount == 0 || taskQueue.size() > queueThreshold)) {
                workers[workerCount] = new Worker(poolId, workerCount, priority);
                workers[workerCount].start();
                workerCount++;
            }
            taskQueue.add(task);
            // Wakes one waiting worker to take the new task.
            taskQueue.notify();
        }
    }

    private class Worker extends Thread {

        private final int index;

        private final int poolId;

        private final int priority;

        public Worker(int poolId, int index, int priority) {
            super("worker-" + poolId + "-" + priority + "-" + index);
            this.index = index;
            this.poolId = poolId;
            this.priority = priority;
        }

        @Override
        public void run() {
            try {
                // If setting the priority fails, the error is logged and rethrown only when
                // FeatureFlags.debug is set; otherwise the worker keeps its default priority.
                Thread.currentThread().setPriority(priority);
            } catch (Throwable t) {
                if (FeatureFlags.debug) {
                    Logger.error("DynamicThreadPool$Worker", t.toString());
                    throw t;
                }
            }
            while (running) {// Monitor task queue and working thread
                Runnable task;
                synchronized (taskQueue) {
                    if (!taskQueue.isEmpty()) {
                        task = taskQueue.poll();
                    } else if (workerCount > coreSize) {
                        // An idle worker above coreSize leaves: the last array slot moves into its
                        // slot, the count drops, and notify passes the wake-up on to another
                        // waiter.
                        workers[index] = workers[workerCount - 1];
                        workers[workerCount - 1] = null;
                        workerCount--;
                        taskQueue.notify();
                        return;
                    } else {
                        try {
                            taskQueue.wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                }

                if (task != null) {
                    try {
                        // Exceptions from a task are swallowed so one failing task does not end
                        // the worker.
                        task.run();
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }

}
