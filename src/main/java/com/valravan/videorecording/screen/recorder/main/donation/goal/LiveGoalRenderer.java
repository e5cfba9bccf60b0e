/*
 * A timeline item that renders an Overlay into bitmaps taken from a BitmapPool, hiding the pool
 * while nothing should be shown. A frame is drawn only when the ObservableFlag's state and the
 * overlay's last reported visibility are both true. With a positive interval, a Timer redraws
 * continuously. With zero or less, frames are drawn only in response to flag changes and overlay
 * state callbacks. Calling release() stops the timer and detaches the listeners.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.valravan.videorecording.screen.recorder.main.donation.overlay.ObservableFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.Overlay;
import com.valravan.videorecording.screen.recorder.media.bitmappool.BitmapPool;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class LiveGoalRenderer extends TimelineItem<BitmapPool> implements Overlay.OverlayListener, ObservableFlag.Listener {
    private final Overlay display;
    private final Timer timer;
    private final ObservableFlag condition;
    private boolean conditionMet;
    private Canvas canvas;

    /**
     * x and y are the item's center, and w and h its size, all as fractions of the frame computed
     * by the factories; width and height are the pixel size of the pool's bitmaps.
     */
    public LiveGoalRenderer(float x, float y, int width, int height,
                            float w, float h,
                            ObservableFlag condition,
                            Overlay display,
                            long renderInterval) {
        this.display = display;
        this.condition = condition;

        this.visible = true;
        this.centerX = x;
        this.centerY = y;
        this.width = w;
        this.height = h;

        this.canvas = new Canvas();
        this.src = new BitmapPool(width, height);
        // The pool starts hidden until the first frame is actually drawn.
        this.src.setHidden(true);

        display.setListener(this);
        if (renderInterval > 0) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    renderFrame();
                }
            };
            timer = new Timer();
            // Runs on the Timer's background thread, with the first tick immediate and later ticks
            // every renderInterval milliseconds.
            timer.schedule(timerTask, 0, renderInterval);
        } else {
            timer = null;
            condition.addListener(this);
        }
    }

    private void renderFrame() {
        boolean enable = condition.getState() && conditionMet;
        // The pool is hidden exactly when no frame is being drawn.
        this.src.setHidden(!enable);
        if (!enable) {
            return;
        }
        // A null result means no free bitmap is available, so this frame is skipped rather than
        // waited for.
        Bitmap bitmap = src.pollFree();
        if (bitmap == null) {
            return;
        }
        canvas.setBitmap(bitmap);
        // The reused bitmap is cleared to fully transparent so the previous frame does not show
        // through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        display.draw(canvas);
        canvas.save();
        src.offerReady(bitmap);
    }

    @Override
    public void onStateChanged(Overlay self, boolean visible) {
        this.conditionMet = visible;
        // In timer mode, the next tick picks up the new visibility instead.
        if (timer == null) {
            renderFrame();
        }
    }

    @Override
    public void onChanged(ObservableFlag flag) {
        Logger.info("dydec", "onDisplayConditionChanged " + flag.getClass().getSimpleName() + " " + flag.getState());
        if (timer == null) {
            renderFrame();
        }
    }

    public void release() {
        if (timer != null) {
            timer.cancel();
        }
        condition.removeListener(this);
        display.release();
    }

}
