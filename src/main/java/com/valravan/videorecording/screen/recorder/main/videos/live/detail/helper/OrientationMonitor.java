/*
 * Rounds each raw orientation reading to the nearest multiple of 90 degrees and reports the
 * callback only when that rounded value changes. start must be called before stop, which throws
 * otherwise.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Used for monitoring the real orientation
 */
public class OrientationMonitor {

    private Context context;
    private OrientationEventListener listener;
    /**
     * Starts at 0, so a first reading that rounds to 0 is not reported.
     */
    private int lastOrientation;
    private OrientationListener callback;

    public OrientationMonitor(Context context) {
        this.context = context;
    }

    public void setCallback(OrientationListener callback) {
        this.callback = callback;
    }

    public void start() {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives
                    // 360, which the modulo folds back to 0.
                    int newOrient = ((orientation + 45) / 90 * 90) % 360;
                    if (newOrient != lastOrientation) {
                        lastOrientation = newOrient;
                        if (callback != null) {
                            callback.onRotation(lastOrientation);
                        }
                    }
                }
            }
        };
        listener.enable();
    }

    public void stop() {
        if (listener == null) {
            throw new IllegalStateException("You can't stop monitor when you're not start");
        }
        listener.disable();
    }

    public interface OrientationListener {
        void onRotation(int rotation);
    }
}
