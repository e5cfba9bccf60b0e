/*
 * Draws a rectangle filled with the preview color, with an optional triangular tail pointing down
 * from the bottom center. The outline is built only in onSizeChanged, so enableTail and
 * setTailSize take effect at the next size change. The edge stroke is drawn only when the fill is
 * exactly white, and other colors get no visible border.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class ColorPreviewView extends View {
    private Paint fillPaint;
    private Paint edgePaint;
    private int edgeColor;
    private float lineWidth;

    private int tailSize;
    private boolean showTail = false;

    private Path edgePath;

    public ColorPreviewView(Context context) {
        super(context);
        init(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        tailSize = getResources().getDimensionPixelSize(R.dimen.durec_baloon_tail_size);
        lineWidth = res.getDimension(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_caption_color_preview_line_width);
        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setEdgeLineWidth(int width) {
        edgePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setEdgeLineColor(int color) {
        edgeColor = color;
        invalidate();
    }

    public void setPreviewColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void enableTail() {
        showTail = true;
    }

    public void setTailSize(int tailSize) {
        this.tailSize = tailSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        edgePath = buildPath();
    }

    /**
     * When the tail is on, its size insets all four sides, leaving room for the point below. For
     * example, with width 100, height 60, tail 10 and no padding, the box spans 10..90 by 10..50
     * and the tail runs through (60,50), (50,60) and (40,50).
     */
    private Path buildPath() {
        int tailSize = showTail ? this.tailSize : 0;
        int left = getPaddingLeft() + tailSize;
        int top = getPaddingTop() + tailSize;
        int right = getWidth() - getPaddingRight() - tailSize;
        int bottom = getHeight() - getPaddingBottom() - tailSize;

        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        if (showTail) {
            path.lineTo(getWidth() / 2 + tailSize, bottom);
            path.lineTo(getWidth() / 2, bottom + tailSize);
            path.lineTo(getWidth() / 2 - tailSize, bottom);
        }
        path.lineTo(left, bottom);
        path.lineTo(left, top);

        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(edgePath, fillPaint);
        // The edge color is applied only to an exactly white fill. Any other fill gets a
        // transparent edge, so it draws without an outline.
        if (fillPaint.getColor() == Color.WHITE) {
            edgePaint.setColor(edgeColor);
        } else {
            edgePaint.setColor(Color.TRANSPARENT);
        }
        canvas.drawPath(edgePath, edgePaint);
    }
}
