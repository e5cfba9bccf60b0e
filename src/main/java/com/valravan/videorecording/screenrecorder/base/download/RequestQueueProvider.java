package com.valravan.videorecording.screenrecorder.base.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.a.a.a.c_2;
import com.a.a.a.g;
import com.a.a.e_2;
import com.a.a.m;
import com.a.a.t;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;

import java.io.File;

public class RequestQueueProvider {

    private static m sRequestQueue;

    private static void initQueue(Context context) {
        t.b = FeatureFlags.DEBUG;
        File cacheDir = new File(context.getCacheDir(), "downloadCache");
        g stack = new g();
        e_2 delivery = new e_2(new Handler(Looper.getMainLooper()));
        AudioDownloadNetwork network = new AudioDownloadNetwork(stack, delivery);
        // The queue runs downloads with this network, a disk cache under the app cache directory
        // and 4 as its pool size, all results posted through one main-thread delivery.
        sRequestQueue = new m(new c_2(cacheDir), network, 4, delivery);
        sRequestQueue.start();
    }

    public static m getRequestQueue(Context context) {
        // Double-checked creation: the queue is built and started at most once under the class
        // lock, and later calls skip the lock.
        if (sRequestQueue == null) {
            synchronized (RequestQueueProvider.class) {
                if (sRequestQueue == null) {
                    initQueue(context);
                }
            }
        }
        return sRequestQueue;
    }
}
