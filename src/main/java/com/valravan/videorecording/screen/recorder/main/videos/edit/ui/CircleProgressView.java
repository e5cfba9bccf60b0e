/*
 * Draws a ring-shaped progress indicator: a stroked circle, a round-capped arc on top whose length
 * follows the progress value, and a centred text child that shows the value through a string
 * resource. Colours, radius, stroke widths and text size are read from styled attributes once, in
 * the constructor. Each onDraw refreshes the size and text, draws the circle and then the arc, and
 * asks for another frame while moving the arc's start back one degree. The arc therefore keeps
 * spinning, and a new progress value appears on the next frame without any explicit invalidate.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.AppResourceIds;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CircleProgressView extends FrameLayout {
    /**
     * drawProgressArc reads this as a percentage: 25 gives a quarter turn and 100 a full turn.
     */
    private int progress = 0;
    private TextView progressText;
    private int viewWidth = 0, viewHeight = 0;
    /**
     * Starts at the top of the circle (-90 degrees from the right-hand axis) and drops by one on
     * every frame, which makes the arc rotate.
     */
    private int startAngle = -90;
    private RectF arcBounds;
    private Paint circlePaint, arcPaint;

    private int textColor;
    private int circleColor;
    private int arcColor;
    private int circleRadius;
    private float arcStrokeWidth;
    private float circleStrokeWidth;
    private int textSize;

    /**
     * Only stores the value; the self-invalidating onDraw picks it up on its next frame.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A missing attribute falls back to 0, so an absent colour is fully transparent and an
        // absent radius collapses the ring to the centre point.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                AppResourceIds.Styleable.CircleProgressView);
        textColor = ta.getColor(6, 0);
        circleColor = ta.getColor(3, 0);
        arcColor = ta.getColor(0, 0);
        circleRadius = ta.getDimensionPixelOffset(4, 0);
        arcStrokeWidth = ta.getDimensionPixelOffset(1, 0);
        circleStrokeWidth = ta.getDimensionPixelOffset(5, 0);
        textSize = ta.getDimensionPixelOffset(2, 0);

        // The text child is laid out by FrameLayout and centred over the ring, so it needs no
        // drawing code here.
        progressText = new TextView(context);
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        progressText.setTextColor(textColor);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(progressText, lp);

        // Recycled only after every attribute has been read.
        ta.recycle();
        // A FrameLayout skips onDraw unless it has a background; the circle and arc need it.
        setWillNotDraw(false);
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

    private void updateSize() {
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Size is read again on every frame as well as in onSizeChanged, so the centre stays right
        // even if a frame is drawn before a size change is reported.
        updateSize();
        updateText();
        drawCircleBackground(canvas);
        drawProgressArc(canvas);
        // Requesting a redraw from inside onDraw keeps the animation running for as long as the
        // view is drawn.
        invalidate();
        startAngle--;
    }

    private void updateText() {
        progressText.setText(getResources().getString(R.string.durec_common_progress, progress));
    }

    private void drawCircleBackground(Canvas canvas) {
        initCirclePaint();
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius, circlePaint);
    }

    private void initCirclePaint() {
        // The paint is built on the first draw and reused afterwards, so it keeps the colour and
        // stroke width read in the constructor.
        if (circlePaint != null) {
            return;
        }
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(circleStrokeWidth);
    }

    private void drawProgressArc(Canvas canvas) {
        initArcPaint();

        if (arcBounds == null) {
            arcBounds = new RectF();
        }
        // The arc's square bounds share the background circle's centre and radius, so the arc lies
        // exactly on the ring.
        arcBounds.left = viewWidth / 2 - circleRadius;
        arcBounds.right = viewWidth / 2 + circleRadius;
        arcBounds.top = viewHeight / 2 - circleRadius;
        arcBounds.bottom = viewHeight / 2 + circleRadius;
        // A negative sweep draws counterclockwise, and integer division truncates: progress 25
        // gives -25*360/100 = -90, and progress 1 gives -3.
        int mProgressSweep = -progress * 360 / 100;
        // At 0% a sweep of -1 still leaves a small rounded dot instead of drawing nothing.
        if (mProgressSweep == 0) {
            mProgressSweep = -1;
        }
        canvas.drawArc(arcBounds, startAngle, mProgressSweep, false, arcPaint);
    }

    private void initArcPaint() {
        if (arcPaint != null) {
            return;
        }
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(arcColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcStrokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

}
