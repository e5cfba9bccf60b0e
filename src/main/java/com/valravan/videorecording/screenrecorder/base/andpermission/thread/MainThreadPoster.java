/*
 * Posts runnables to the main thread after a delay, through one static Handler on the main looper
 * that every instance shares.
 */
package com.valravan.videorecording.screenrecorder.base.andpermission.thread;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }
}
