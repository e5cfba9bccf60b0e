/*
 * Advances a progress value by one step per Handler message until it reaches max, passing each
 * step to the listener, which moves the bound ProgressBar. When progress equals targetProgress,
 * the FinishListener is called. startProgress spreads the remaining steps over the given duration,
 * and progress is kept between calls, so a later start continues from the current value.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

public class ProgressController {
    private ProgressListener listener;
    private long interval = 10;
    private int progress, max;
    private int targetProgress;
    private FinishListener finishListener;

    public ProgressController(ProgressBar progressBar) {
        this();
        bindProgressBar(progressBar);
    }

    public ProgressController() {
        targetProgress = 100;
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                // The finish check runs before the step, so with target 100 and max 100 the tick
                // that reaches 100 is followed by one more tick that calls onFinish. If the target
                // is above max, onFinish is never called and the ticks stop at max.
                if(finishListener != null && progress == targetProgress) {
                    removeMessages(1);
                    finishListener.onFinish();
                    return;
                }
                if(progress < max) {
                    progress ++;
                    // bindProgressBar must have set the listener before the first tick.
                    listener.onProgress(progress);
                    sendEmptyMessageDelayed(1, interval);
                }
            }
        }
    };

    public void bindProgressBar(final ProgressBar progressBar) {
        listener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
            }
        };
    }

    public void startProgress(int max, long duration) {
        this.max = max;
        int remaining = this.max - progress;
        if(remaining > 0) {
            // Integer division: with max 100, progress 20 and duration 4000 ms there are 80 steps
            // of 50 ms each; if nothing remains, the interval falls back to 10 ms.
            this.interval = duration/remaining;
        } else {
            this.interval = 10;
        }
        handler.sendEmptyMessageDelayed(1, interval);
    }

    public void setFinishCallback(int targetProgress, FinishListener listener) {
        this.targetProgress = targetProgress;
        finishListener = listener;
    }

    public static interface ProgressListener {
        public void onProgress(int progress);
    }

    public static interface FinishListener {
        public void onFinish();
    }
}
