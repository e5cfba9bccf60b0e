/*
 * Scroller whose motion starts fast and slows sharply along a quintic curve, and which can apply
 * one configured duration to every scroll.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class EaseOutScroller extends Scroller {
    /**
     * Applied to every scroll unless fixed duration is on; the default is 1000 ms.
     */
    private int duration = 1000;
    private boolean fixedDuration;

    public EaseOutScroller(Context context) {
        super(context, EASE_OUT_QUINT);
    }

    // The caller's duration is used only when fixedDuration is set; otherwise the configured one
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, fixedDuration ? duration : this.duration);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFixedDuration(boolean fixed) {
        this.fixedDuration = fixed;
    }

    // Quintic ease-out: (t - 1)^5 + 1
    private static final Interpolator EASE_OUT_QUINT = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            // Example: input 0.5 gives t = -0.5 and t^5 = -0.03125, so the result is 0.96875,
            // meaning about 97% of the distance is covered at half time.
            float t = input - 1;
            return (t * t * t * t * t + 1);
        }
    };
}
