/*
 * Posts one main-thread callback five minutes after start. stop removes every pending post on this
 * instance's handler, so the callback never runs if stop comes first.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper;

import android.os.Handler;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.utils.Logger;

/**
 * A helper for remind watching user subscribe
 */
public class SubscribeReminder {
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each start adds its own post, so two starts without a stop give two callbacks.
     */
    public void start(Callback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.info("subChecker", "sub guide checked");
                callback.onTimeout();
            }
        }, 5 * 60 * 1000);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface Callback {
        void onTimeout();
    }
}
