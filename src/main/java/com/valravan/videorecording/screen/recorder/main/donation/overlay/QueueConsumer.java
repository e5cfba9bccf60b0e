/*
 * Runs a message handler on its own thread, taking items from a blocking queue until the thread is
 * interrupted.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import java.util.concurrent.BlockingQueue;

public class QueueConsumer<T> {
    private final MessageConsumer<T> consumer;
    private Thread thread;

    public QueueConsumer(MessageConsumer<T> consumer) {
        this.consumer = consumer;
    }

    public void start(final BlockingQueue<T> queue) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread field is assigned before the thread starts, so it is already set when
                // run reads it.
                while (!thread.isInterrupted()) {
                    try {
                        T message = queue.take();
                        consumer.accept(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        thread.interrupt();
                    }
                }
            }
        });
        thread.start();

    }

    /**
     * Must follow start, since thread is only assigned there.
     */
    public void stop() {
        thread.interrupt();
    }

    public interface MessageConsumer<T> {
        void accept(T message) throws InterruptedException;
    }
}
