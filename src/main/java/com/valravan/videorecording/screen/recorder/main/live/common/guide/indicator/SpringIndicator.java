/*
 * Draws the pager's dots and one rounded selected bar from three fields: count comes from setup,
 * and position and offset from updateScroll. Each change calls invalidate so onDraw repaints. The
 * bar's two ends are computed from offset separately, which is what makes it stretch.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.guide.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots under a pager: one dot a page, and a highlighted dot that stretches towards the next
 * page while the pager scrolls, then springs back to its size on the page it settles on.
 */
public class SpringIndicator extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int position;
    private float offset;

    public SpringIndicator(Context context) {
        this(context, null);
    }

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0x80FFFFFF);
        selectedPaint.setColor(0xFFFFFFFF);
    }

    /** Shows count dots with the given one selected. */
    public void setup(int count, int selected) {
        this.count = count;
        this.position = selected;
        this.offset = 0;
        invalidate();
    }

    /**
     * Follows the pager: position is the page on the left of the scroll and offset (0 to 1) how far
     * the next page has come in.
     */
    public void updateScroll(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setup has given at least one page.
        if (count <= 0) {
            return;
        }
        // Dot size follows the view's height: the radius is a quarter of it, centres are four
        // radii apart, and the row is centred. Example: height 40, width 200 and count 3 give
        // radius 10, gap 40 and the first centre at 60.
        float radius = getHeight() / 4f;
        float gap = radius * 4;
        float start = (getWidth() - gap * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + gap * i, cy, radius, dotPaint);
        }
        // The head runs ahead in the first half of the scroll and the tail catches up in the
        // second, so the dot stretches and then shrinks back.
        float head = start + gap * (position + Math.min(1f, offset * 2));
        // Example: position 1 and offset 0.25 put the head at page 1.5 and the tail at page 1;
        // offset 0.75 puts the head at page 2 and the tail at page 1.5.
        float tail = start + gap * (position + Math.max(0f, offset * 2 - 1));
        canvas.drawRoundRect(tail - radius, cy - radius, head + radius, cy + radius,
                radius, radius, selectedPaint);
    }
}
