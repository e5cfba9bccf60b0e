/*
 * Draws a circular progress ring made of four layers: an optional inner drawable, a filled inner
 * circle, a progress arc from the starting angle covering progress/max of the circle, and a
 * background arc covering the rest. XML attributes seed the colors, width, max, progress and start
 * angle, and the setters change these fields and request a redraw. Paints are rebuilt from the
 * fields on every invalidate, so a changed color or width appears only after invalidate runs.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valravan.videorecording.screen.recorder.AppResourceIds;

public class CircleProgressBar extends View
{
    private Paint progressPaint, backgroundPaint;
    private Paint innerPaint;
    private RectF backgroundRect = new RectF();

    private int max;
    private float progress = 0f;
    private int progressColor = 0xFFFFFFFF;
    private int progressBackgroundColor = 0x00000000;
    /**
     * Angle where the progress arc begins, in canvas degrees where 0 points right and angles grow
     * clockwise, so 270 starts at the top.
     */
    private int startingDegree = 270;

    private float progressWidth = 20f;
    private RectF progressRect = new RectF();

    private int innerBackgroundColor = 0x00000000;
    private Drawable innerBackground;

    public CircleProgressBar(Context context)
    {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        // Reads values by their position in the CircleProgressBar styleable array. Defaults are a
        // white progress color, transparent backgrounds, max 100, progress 0, a width of 20 px and
        // a start angle of 270. The array is recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResourceIds.Styleable.CircleProgressBar);
        progressColor = typedArray.getColor(5, 0xFFFFFFFF);
        progressBackgroundColor = typedArray.getColor(0, 0x00000000);
        innerBackgroundColor = typedArray.getColor(1, 0x00000000);
        innerBackground = typedArray.getDrawable(2);
        max = typedArray.getInt(3, 100);
        progress = typedArray.getInt(4, 0);
        progressWidth = typedArray.getDimensionPixelOffset(6, 20);
        startingDegree = typedArray.getInt(7, 270);
        typedArray.recycle();

    }

    /**
     * Builds stroke paints of the current width for the progress arc (with round caps) and the
     * background arc, plus a fill paint for the inner circle.
     */
    protected void initPaints()
    {
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(progressBackgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(progressWidth);

        innerPaint = new Paint();
        innerPaint.setColor(innerBackgroundColor);
        innerPaint.setAntiAlias(true);
    }

    @Override
    public void invalidate()
    {
        // Paints are recreated here so that field values set since the last draw are applied.
        initPaints();
        super.invalidate();
    }

    /**
     * Set the progress bar width
     */
    public void setProgressWidth(float progressWidthOffset)
    {
        this.progressWidth = progressWidthOffset;
        invalidate();
    }

    public float getProgress()
    {
        return progress;
    }

    /**
     * Set current progress
     */
    public void setProgress(float progress)
    {
        this.progress = progress;
        // Values above max wrap around by modulo, so 5020 with max 5000 becomes 20; a value equal
        // to max is kept and draws a full ring.
        if (this.progress > this.max)
        {
            this.progress %= this.max;
        }
        invalidate();
    }

    public int getMax()
    {
        return max;
    }

    /**
     * Set max progress count
     *
     * @param max count
     */
    public void setMax(int max)
    {
        // Zero or negative values are ignored and the previous max is kept, since onDraw divides
        // by max.
        if (max > 0)
        {
            this.max = max;
            invalidate();
        }
    }

    public void setProgressColor(int progressColor)
    {
        this.progressColor = progressColor;
        postInvalidate();
    }

    public void setProgressBackgroundColor(int progressBackgroundColor)
    {
        this.progressBackgroundColor = progressBackgroundColor;
        postInvalidate();
    }

    public void setInnerBackgroundColor(int color)
    {
        this.innerBackgroundColor = color;
        postInvalidate();
    }

    public void setInnerBackground(int color)
    {
        // A positive argument is loaded as a drawable resource id; anything else removes the inner
        // drawable.
        if (color > 0)
        {
            innerBackground = getResources().getDrawable(color);
        }
        else
        {
            innerBackground = null;
        }
        postInvalidate();
    }

    public void setStartingDegree(int startingDegree)
    {
        this.startingDegree = startingDegree;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = measure(widthMeasureSpec);
        int height = measure(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measure(int measureSpec)
    {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // AT_MOST caps the size at 100 px, EXACTLY uses the given size, and an unspecified spec
        // falls back to 100 px.
        if (mode == MeasureSpec.AT_MOST)
        {
            size = Math.min(size, 100);
        }
        else if (mode != MeasureSpec.EXACTLY)
        {
            size = 100;
        }
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();

        if (innerBackground != null)
        {
            innerBackground.setBounds(0, 0, width, height);
            innerBackground.draw(canvas);
        }

        // Both arc rectangles are inset by the stroke width on every side.
        float arcRadius = progressWidth;
        progressRect.set(arcRadius, arcRadius, width - arcRadius, height - arcRadius);
        backgroundRect.set(arcRadius, arcRadius, width - arcRadius, height - arcRadius);
        // Sweep in degrees: progress 2500 of max 5000 gives 180, and the background arc then
        // starts at 270 + 180 and sweeps the remaining 180.
        float cur = progress / max * 360;

        // Inner circle centered in the view; for a 100 px view with a 20 px stroke its radius is
        // (100 - 20) / 2 = 40.
        canvas.drawCircle(width / 2f, height / 2f, (width - arcRadius) / 2f, innerPaint);
        canvas.drawArc(progressRect, startingDegree, cur, false, progressPaint);
        canvas.drawArc(backgroundRect, startingDegree + cur, 360 - cur, false, backgroundPaint);
    }
}
