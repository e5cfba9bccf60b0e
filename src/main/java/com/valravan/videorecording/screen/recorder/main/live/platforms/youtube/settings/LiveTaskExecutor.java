/*
 * Submits tasks to one shared cached thread pool, which reuses idle threads and creates new ones
 * on demand; task failures surface from the returned Future.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LiveTaskExecutor {

    static ExecutorService executor = Executors.newCachedThreadPool();

    public static <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
