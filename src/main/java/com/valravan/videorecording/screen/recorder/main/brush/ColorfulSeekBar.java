/*
 * A brush-size slider. It draws a thin track between a small outline circle of minRadius on the
 * left and a large one of maxRadius on the right, plus a filled thumb whose radius grows linearly
 * with its x position. xToRadius and getSlideX are inverse mappings between x and radius over the
 * same track. Dragging updates the radius live, and the listener gets the diameter only on up or
 * cancel. setSize takes a diameter in pixels.
 */
package com.valravan.videorecording.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

public class ColorfulSeekBar extends View {
    private float minRadius, maxRadius;
    private Paint borderPaint;
    private Paint thumbPaint;
    private int color;
    private Paint trackPaint;
    /**
     * Both start at -1, and drawThumb skips the thumb until setSize or a touch sets slideX.
     */
    private float slideX = -1, thumbRadius = -1;
    private OnSeekBarChangeListener listener;

    public ColorfulSeekBar(Context context) {
        super(context);
        initDimens();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimens();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimens();
    }

    private void initDimens() {
        // The defaults are 2 dp and 10 dp, for example 6 px and 30 px at density 3.
        minRadius = dpToPx(2);
        maxRadius = dpToPx(10);
    }

    public void setRadiusRange(int minRadius, int maxRadius) {
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        invalidate();
    }

    public void setColor(int color) {
        initThumbPaint();
        this.color = color;
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setSize(float size) { //size in pixels
        // Clamps to twice the radius range. With radii of 4 to 20 px, a size of 50 becomes 40,
        // which gives a thumb radius of 20.
        if (size < minRadius * 2) {
            size = minRadius * 2;
        } else if (size > maxRadius * 2) {
            size = maxRadius * 2;
        }
        thumbRadius = size / 2;
        // getSlideX also clamps thumbRadius, and it depends on the current width.
        this.slideX = getSlideX();
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes touches without changing anything.
            return true;
        }
        float touchX = event.getX();
        float touchY = event.getY();
        slideX = touchX;
        // slideX is clamped between the centers of the two end circles.
        if (slideX < getPaddingLeft() + minRadius) {
            slideX = getPaddingLeft() + minRadius;
        }
        if (slideX > getWidth() - getPaddingRight() - maxRadius) {
            slideX = getWidth() - getPaddingRight() - maxRadius;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down event moves slideX but not the radius. Because the thumb is drawn at
                // getSlideX(), it does not jump on a touch without a drag.
                break;
            case MotionEvent.ACTION_MOVE:
                thumbRadius = xToRadius(slideX);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    // The diameter is truncated, for example a radius of 12.7 gives 25.
                    listener.onRadiusChanged(this, (int) (thumbRadius * 2));
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLeftHandle(canvas);
        drawRightHandle(canvas);
        drawTrack(canvas);
        drawThumb(canvas);
    }

    public static int dpToPx(float value) {
        // The result is truncated, for example 12 dp at density 2.625 is 31.5, which gives 31 px.
        float density = DuRecorderApplication.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    private void drawLeftHandle(Canvas canvas) {
        initBorderPaint();
        canvas.drawCircle(getPaddingLeft() + minRadius, getHeight() / 2, minRadius, borderPaint);
    }

    private void drawRightHandle(Canvas canvas) {
        initBorderPaint();
        canvas.drawCircle(getWidth() - getPaddingRight() - maxRadius, getHeight() / 2, maxRadius, borderPaint);
    }

    private void initBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(0xFFBBBBBB);
            borderPaint.setStrokeWidth(3);
        }
    }

    private void drawTrack(Canvas canvas) {
        initTrackPaint();
        // The track runs from the right edge of the left circle to the left edge of the right
        // circle.
        float startX = getPaddingLeft() + minRadius * 2;
        float stopX = getWidth() - getPaddingRight() - maxRadius * 2;
        float y = getHeight() / 2;
        canvas.drawLine(startX, y, stopX, y, trackPaint);
    }

    private void initTrackPaint() {
        if (trackPaint == null) {
            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setColor(0xFFBBBBBB);
            trackPaint.setStrokeWidth(4);
        }
    }

    private void drawThumb(Canvas canvas) {
        initThumbPaint();
        if (slideX < 0) {
            return;
        }
        if (isEnabled()) {
            thumbPaint.setColor(color);
        } else {
            thumbPaint.setColor(0xFF8D8D8D);
        }
        // The thumb is drawn at the position derived from thumbRadius, not at the raw slideX.
        canvas.drawCircle(getSlideX(), getHeight() / 2, thumbRadius, thumbPaint);
    }

    private void initThumbPaint() {
        if (thumbPaint == null) {
            thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thumbPaint.setStyle(Paint.Style.FILL);
        }
    }

    private float xToRadius(float x) {
        if (x < getPaddingLeft() + minRadius) {
            x = getPaddingLeft() + minRadius;
        }
        if (x > getWidth() - getPaddingRight() - maxRadius) {
            x = getWidth() - getPaddingRight() - maxRadius;
        }
        // trackWidth is the distance between the two circle centers.
        float trackWidth = getWidth() - getPaddingRight() - getPaddingLeft() - minRadius - maxRadius;
        // Linear mapping: with zero padding, a width of 300 and radii from 4 to 20, trackWidth is
        // 276, so x = 142 gives 4 + 138 / 276 * 16 = 12.
        return minRadius + (x - getPaddingLeft() - minRadius) / trackWidth * (maxRadius - minRadius);
    }

    private float getSlideX() {
        // This clamp runs as a side effect, so the initial -1 becomes minRadius.
        if (thumbRadius < minRadius) {
            thumbRadius = minRadius;
        }
        if (thumbRadius > maxRadius) {
            thumbRadius = maxRadius;
        }
        float trackWidth = getWidth() - getPaddingRight() - getPaddingLeft() - minRadius - maxRadius;
        // The inverse of xToRadius: a radius of 12 maps back to 4 + 8 / 16 * 276 = 142.
        return getPaddingLeft() + minRadius + 1f * (thumbRadius - minRadius) / (maxRadius - minRadius) * trackWidth;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public interface OnSeekBarChangeListener {
        void onRadiusChanged(ColorfulSeekBar seekBar, int radius);
    }

}
