/*
 * A finger-drawing surface. Each touch is drawn at once into an off-screen ARGB bitmap, which
 * onDraw copies to the screen. Each stroke is also recorded as a StrokePath of points scaled to
 * 0..1 of the view size. revoke drops the last recorded stroke, wipes the bitmap and replays the
 * rest at the current size. Mode 0 paints with the stroke color and mode 1 erases through the
 * CLEAR transfer mode. The bitmap and canvas are created only in onSizeChanged with a positive
 * size, so touches and revoke depend on layout having happened first.
 */
package com.valravan.videorecording.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View {

    private Paint bitmapPaint;
    private Paint strokePaint;
    private Bitmap bitmap;
    private Canvas canvas;
    private int viewWidth, viewHeight;
    private PointF lastPoint;

    private List<StrokePath> paths = new ArrayList<>();
    private StrokePath currentPath;

    /**
     * CLEAR makes the covered pixels transparent, both while erasing live and when erase strokes
     * are replayed.
     */
    private static PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private Paint pathPaint;
    private Paint clearPaint;
    /**
     * 0 draws and 1 erases. It is copied into each new StrokePath so that replay uses the mode the
     * stroke was made in.
     */
    private int mode = 0;

    public void setColor(int color) {
        strokePaint.setColor(color);
    }

    public void setWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public int toggleMode() {
        // 1 - mode flips 0 to 1 and 1 to 0.
        mode = 1 - mode;
        if (mode == 0) {
            strokePaint.setXfermode(null);
        } else if (mode == 1) {
            strokePaint.setXfermode(clearXfermode);
        }
        return mode;
    }

    public int getMode() {
        return mode;
    }

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        lastPoint = new PointF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero-size layout passes are skipped because Bitmap.createBitmap rejects a width or
        // height that is not positive.
        if (w <= 0 || h <= 0) {
            return;
        }
        viewWidth = w;
        viewHeight = h;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        } else {
            float scaleX = 1.f;
            float scaleY = 1.f;
            // The existing drawing is stretched to the new size. For example, going from 1080x1920
            // to 1920x1080 scales x by about 1.78 and y by 0.5625. An old size of 0 leaves the
            // scale at 1.
            if (oldw != 0 && oldh != 0) {
                scaleX = 1.f * w / oldw;
                scaleY = 1.f * h / oldh;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            final Bitmap oldBitmap = bitmap;
            // The canvas is pointed at the new bitmap before the old one is recycled, because
            // until then it still draws into the old pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            canvas.setBitmap(bitmap);
            oldBitmap.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // lastPoint is the start of the next live segment. It is updated after every drawn
                // piece.
                lastPoint.set(x, y);
                // Width, color and mode are captured from BrushSettings and the current mode for
                // replay. Live drawing uses strokePaint as it was set through setColor, setWidth
                // and toggleMode.
                startPath(BrushSettings.getSize(), BrushSettings.getColor(), mode);
                addNormalizedPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                canvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                lastPoint.set(x, y);
                addNormalizedPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // If the finger lifts where the last point was, as in a tap, a dot is drawn
                // instead of a zero-length line.
                if (lastPoint.x == x && lastPoint.y == y) {
                    canvas.drawPoint(x, y, strokePaint);
                } else {
                    canvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                }
                addNormalizedPoint(x, y);
                break;
        }
        invalidate();
        // Returning true keeps the following move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    /**
     * One recorded stroke: its width, color and mode when it began, and its points as fractions of
     * the view size.
     */
    private static class StrokePath {
        private List<PointF> points = new ArrayList<>();
        private int strokeWidth;
        private int color;
        private int mode;

        StrokePath(int strokeWidth, int color, int mode) {
            this.strokeWidth = strokeWidth;
            this.color = color;
            this.mode = mode;
        }

        void addPoint(PointF point) {
            points.add(point);
        }

        void draw(Canvas canvas, Paint paint, float canvasWidth, float canvasHeight) {
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            // The paint is shared by all replayed strokes, so each stroke sets color, width and
            // transfer mode again.
            if (mode == 0) {
                paint.setXfermode(null);
            } else {
                paint.setXfermode(clearXfermode);
            }
            // Each pair of neighbouring points becomes a segment scaled back to pixels. For
            // example, (0.5, 0.25) on a 1080x1920 view becomes (540, 480). A stroke with a single
            // point draws nothing.
            for (int i = 0; i < points.size() - 1; i++) {
                PointF p1 = points.get(i);
                PointF p2 = points.get(i + 1);
                // Repeated points, as a tap produces with its down and up at the same place,
                // become a dot.
                if (p1.x == p2.x && p1.y == p2.y) {
                    canvas.drawPoint(p1.x * canvasWidth, p1.y * canvasHeight, paint);
                } else {
                    canvas.drawLine(p1.x * canvasWidth, p1.y * canvasHeight, p2.x * canvasWidth, p2.y * canvasHeight, paint);
                }

            }
        }
    }

    // Removes the last stroke, clears the bitmap and redraws the remaining strokes.
    public void revoke() {
        Logger.info("CanvasView", "revoke");
        // On an empty list nothing is removed, but the bitmap is still cleared below.
        if (paths.size() >= 1) {
            paths.remove(paths.size() - 1);
        }
        Logger.info("CanvasView", "Frame size:" + paths.size());
        if (clearPaint == null) {
            clearPaint = new Paint();
            clearPaint.setColor(Color.WHITE);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // Under CLEAR the paint color has no effect, and the whole bitmap becomes transparent.
        canvas.drawRect(0, 0, viewWidth, viewHeight, clearPaint);
        if (paths.size() == 0) {
            invalidate();
            return;
        }
        if (pathPaint == null) {
            // pathPaint is copied from strokePaint once, so it inherits anti-aliasing, stroke
            // style and round joins and caps. StrokePath.draw then overrides color, width and
            // transfer mode for each stroke.
            pathPaint = new Paint(strokePaint);
        }
        for (int i = 0; i < paths.size(); i++) {
            paths.get(i).draw(canvas, pathPaint, viewWidth, viewHeight);
        }
        invalidate();
    }

    // Points are stored relative to the view size so strokes can be redrawn at any size.
    private void addNormalizedPoint(float x, float y) {
        // The point is divided by the current view size. For example, x = 540 on a width of 1080
        // is stored as 0.5.
        PointF point = new PointF(x / viewWidth, y / viewHeight);
        if (currentPath != null) {
            currentPath.addPoint(point);
        }
    }

    private void startPath(int strokeWidth, int color, int mode) {
        // A new StrokePath is made unless the current one still has no points. In that case the
        // same object is reused. Either way it is appended to paths.
        if (currentPath == null) {
            currentPath = new StrokePath(strokeWidth, color, mode);
        } else if (currentPath.points.size() > 0) {
            currentPath = new StrokePath(strokeWidth, color, mode);
        }
        paths.add(currentPath);
    }
}
