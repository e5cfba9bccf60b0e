/*
 * Draws the what's new background: one large blurred circle filled with a three-stop radial
 * gradient. The screen width, read once at construction, sets the gradient radius and the circle's
 * size and horizontal centre. Only the vertical centre changes later, through setCenterY, which
 * triggers a redraw.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

/**
 * Draw what is new page background
 */
public class WhatIsNewView extends View {

    /**
     * Colours pair one-to-one with GRADIENT_POSITIONS; RadialGradient requires both arrays to have
     * the same length.
     */
    private static final int[] GRADIENT_COLORS = {0xefffd93c,
            0xefffd030, 0xefff7e14};
    private static final float[] GRADIENT_POSITIONS = {0f, .3f, 1f};

    private Paint paint;
    private int size;
    private float centerY;

    public WhatIsNewView(Context context) {
        this(context, null);
    }

    public WhatIsNewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhatIsNewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        size = SystemUtils.getScreenWidth(context);
        // Integer division by 2, so a width of 1080 gives 540 until setCenterY moves it.
        centerY = size / 2;
        RadialGradient gradient = new RadialGradient(size / 2, size / 2, size * .6f, GRADIENT_COLORS,
                GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setShader(gradient);

        // A 200 px inner blur softens the inside of the circle's edge.
        BlurMaskFilter filter = new BlurMaskFilter(200, BlurMaskFilter.Blur.INNER);
        paint.setMaskFilter(filter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is the full width, so the circle runs past both sides of the view: for width
        // 1080, it is centred at x=540 with radius 1080.
        canvas.drawCircle(size / 2, centerY, size, paint);
    }

    public void setCenterY(float y) {
        this.centerY = y;
        // invalidate schedules a redraw, so the new centre shows on the next frame.
        invalidate();
    }
}
