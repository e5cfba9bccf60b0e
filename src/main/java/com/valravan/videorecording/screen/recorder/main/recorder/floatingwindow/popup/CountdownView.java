/*
 * Shows a centred, untouchable floating window with a large number and counts it down once per
 * second, using a Runnable posted on a main-thread Handler. show(seconds) cancels any pending
 * tick, shows the window and runs the first tick at once. Each tick shows the remaining count and
 * reschedules itself; the tick that finds nothing left dismisses the window and calls the
 * listener.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.popup;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;

/**
 * The seconds before a recording starts, shown large in the middle of the screen; the listener
 * hears onFinish once the last second has passed and the window is gone.
 */
public class CountdownView extends FloatingWindow {
    /**
     * Built on the main looper, so every tick and every restart runs on the main thread, whatever
     * thread calls show(int).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView numberView;
    private Listener listener;
    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // For example, with show(3) the numbers 3, 2 and 1 each stay for a second, and the
            // fourth tick, three seconds after the start, dismisses the window and calls onFinish;
            // show(0) finishes at once.
            if (remaining <= 0) {
                dismiss();
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            numberView.setText(String.valueOf(remaining));
            remaining--;
            handler.postDelayed(this, 1000L);
        }
    };

    public CountdownView(Context context) {
        super(context);
        numberView = new TextView(context);
        numberView.setTextColor(Color.WHITE);
        numberView.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 96);
        numberView.setGravity(Gravity.CENTER);
        setContentView(numberView);
        layoutParams.gravity = Gravity.CENTER;
        // The countdown never takes touches from the app being recorded.
        setTouchable(false);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Counts down from the given number of seconds; a new call starts over. */
    public void show(final int seconds) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the pending tick stops an earlier countdown, so two never run at once.
                handler.removeCallbacks(tick);
                remaining = seconds;
                numberView.setText(String.valueOf(seconds));
                show();
                tick.run();
            }
        });
    }

    @Override
    protected int getDefaultWidth() {
        return -2;
    }

    @Override
    protected int getDefaultHeight() {
        return -2;
    }

    @Override
    protected String getTag() {
        return "CountdownView";
    }

    public interface Listener {
        void onFinish();
    }
}
