/*
 * Shows a drawable through an image matrix that is set up on layout and changed by two-finger
 * pinch gestures. onLayout computes two bounds, minScale and fitScale, picks the starting scale
 * from zoomType and centres the image. onTouchEvent scales around the view centre, keeping the
 * total scale between those bounds, and treats a touch that neither pinched nor moved more than 5
 * pixels as a click. Single-finger drags only cancel the tap; they never move the image.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ZoomMatrixImageView extends AppCompatImageView {
    private boolean isScaling;
    private boolean tapPending;
    private float lastSpan;
    private float lastX;
    private float lastY;

    /**
     * Smallest allowed scale, which fits the whole drawable inside the view without enlarging it.
     */
    private float minScale;
    /**
     * Largest allowed pinch scale and the starting scale for FIT_CENTER. It matches the drawable's
     * longer side to the view's width or height.
     */
    private float fitScale;

    private int drawableWidth;
    private int drawableHeight;
    private int viewWidth;
    private int viewHeight;
    private float currentScale;

    private Matrix imageMatrix;


    public ZoomMatrixImageView(Context context) {
        this(context, null);
    }

    public ZoomMatrixImageView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The super call is used because this class's setScaleType override ignores every request,
     * which keeps the matrix mode in place.
     */
    public ZoomMatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
        imageMatrix = new Matrix();
    }

    private ZoomType zoomType = ZoomType.CENTER_INSIDE;

    public enum ZoomType {
        CENTER_INSIDE,
        FIT_CENTER
    }


    public void setZoomType(ZoomType zoomType) {
        this.zoomType = zoomType;
    }

    /**
     * Ignored, so callers cannot replace the MATRIX scale type that the zoom logic depends on.
     */
    @Deprecated
    @Override
    public void setScaleType(ScaleType scaleType) {
        //do nothing
    }

    /**
     * The matrix is rebuilt from scratch on every layout, so any pinch zoom is lost after a
     * relayout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (null == getDrawable()) {
            return;
        }

        drawableWidth = getDrawable().getIntrinsicWidth();
        drawableHeight = getDrawable().getIntrinsicHeight();

        viewWidth = getWidth();
        viewHeight = getHeight();

        // For a 2000x1000 drawable in a 1000x1000 view, the result is min(0.5, 1.0) = 0.5. A
        // drawable no larger than the view stays at 1, so it is never enlarged here.
        if (drawableWidth > viewWidth || drawableHeight > viewHeight) {
            minScale = Math.min((float) viewWidth / (float) drawableWidth, (float) viewHeight / (float) drawableHeight);
        } else {
            minScale = 1f;
        }

        // For a 500x250 drawable in a 1000x1000 view, width dominates, so fitScale = 1000/500 = 2.
        if (drawableWidth >= drawableHeight) {
            fitScale = (float) viewWidth / (float) drawableWidth;
        } else {
            fitScale = (float) viewHeight / (float) drawableHeight;
        }

        switch (zoomType) {
            case CENTER_INSIDE:
                currentScale = minScale;
                break;
            case FIT_CENTER:
                currentScale = fitScale;
                break;
        }
        // The offsets centre the scaled image. For a 500x250 drawable at scale 1 in a 1000x1000
        // view, that gives (250, 375). They are rounded to whole pixels before use.
        float transx = (viewWidth - drawableWidth * currentScale) * 0.5f;
        float transy = (viewHeight - drawableHeight * currentScale) * 0.5f;
        transx = Math.round(transx);
        transy = Math.round(transy);
        imageMatrix.setScale(currentScale, currentScale);
        imageMatrix.postTranslate(transx, transy);
        setImageMatrix(imageMatrix);
        Log.i("ZoomMatrixImageView", "vw:" + viewWidth + ",vh:" + viewHeight + ";dw:" + drawableWidth + ",dh:" + drawableHeight + " \n" + getImageMatrix());
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * Always returns true, so the view receives the rest of every gesture after its first down
     * event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointCount = event.getPointerCount();
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //手势个数
                if (pointCount > 1) {
                    lastSpan = spacing(event);
                } else {
                    lastX = event.getX();
                    lastY = event.getY();
                }
                // Each new pointer resets the gesture, so a click may still follow unless a pinch
                // or a move cancels it.
                isScaling = false;
                tapPending = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (pointCount > 1) {
                    lastSpan = spacing(event);
                } else {
                    lastX = event.getX();
                    lastY = event.getY();
                }
                isScaling = false;
                tapPending = true;
                break;
            case MotionEvent.ACTION_UP:
                // Fires the registered click listener only for a touch that never scaled and never
                // moved beyond the threshold.
                if (tapPending && !isScaling) {
                    callOnClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointCount > 1) {
                    float span = spacing(event);
                    float moveSpan = Math.abs(span - lastSpan);
                    // Span changes of 5 pixels or less are ignored. lastSpan is updated only on an
                    // applied step, so slow pinches accumulate until they pass the threshold.
                    if (moveSpan > 5) {
                        float s = span / lastSpan;
                        // The clamps are converted to relative factors from the current scale. At
                        // scale 0.5 with fitScale 1, a span going from 100 to 300 gives s = 3,
                        // which is clamped to maxS = 2, ending at 1.
                        float maxS = fitScale / getMatrixScale(imageMatrix);
                        float minS = minScale / getMatrixScale(imageMatrix);
                        s = Math.min(maxS, Math.max(minS, s));
                        // The pivot is the view centre, not the midpoint of the fingers; integer
                        // division truncates odd dimensions.
                        imageMatrix.postScale(s, s, viewWidth / 2, viewHeight / 2);
                        setImageMatrix(imageMatrix);
                        lastSpan = span;
                        isScaling = true;
                    }

                } else {
                    float currentX = event.getX();
                    float currentY = event.getY();

                    float offsetX = currentX - lastX;
                    float offsetY = currentY - lastY;
                    float offset = (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
                    // A single-finger move of more than 5 pixels between events cancels the
                    // pending click.
                    if (offset > 5.0f) {
                        tapPending = false;
                    }

                    lastX = currentX;
                    lastY = currentY;

                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                //do nothing
                break;

        }
        return true;
    }

    /**
     * Reads the x scale entry of the matrix (index 0), which equals the zoom factor as long as
     * only uniform scale and translation are applied.
     */
    private float getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[0];
    }

    //两点间距离
    private float spacing(MotionEvent event) {
        // Measures only between pointers 0 and 1; any further fingers are ignored.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }
}
