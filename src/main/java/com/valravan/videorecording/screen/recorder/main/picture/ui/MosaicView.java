/*
 * Keeps three bitmaps: the decoded source, a mutable copy that strokes are drawn on, and a blocky
 * copy used as the mosaic paint's shader. setSrcPath builds them, then on the main thread resets
 * the edits and fits the picture to the view. Fitting sets displayMatrix, which maps picture to
 * view, and its inverse touchMatrix, which maps view to picture. Touches go through touchMatrix so
 * strokes land on the edit copy in picture pixels, and onDraw draws that copy through
 * displayMatrix.
 */
package com.valravan.videorecording.screen.recorder.main.picture.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valravan.videorecording.screen.recorder.utils.ImageUtils;

/**
 * Shows a picture fitted to the view and lets the finger paint on it: mosaic blocks in PATH
 * mode, a coloured line in BRUSH mode, nothing in NONE mode. The painted copy is what
 * {@link #getMosaicBitmap()} hands back for saving.
 */
public class MosaicView extends View {

    public enum MosaicMode {
        NONE,
        PATH,
        BRUSH
    }

    public interface OnImageDisplayRectChangedListener {
        void onImageDisplayRectChanged(Rect displayRect);
    }

    /** Largest picture kept in memory, in pixels. */
    private static final int MAX_PIXELS = 2048 * 2048;
    /** Side of one mosaic block, in picture pixels. */
    private static final int BLOCK_SIZE = 24;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mosaicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix displayMatrix = new Matrix();
    private final Matrix touchMatrix = new Matrix();
    private final Path path = new Path();
    private Bitmap srcBitmap;
    private Bitmap editBitmap;
    private Canvas editCanvas;
    private MosaicMode mode = MosaicMode.NONE;
    private Rect displayRect;
    private boolean edited;
    /**
     * Set once any stroke is drawn in PATH mode; edited also counts BRUSH strokes.
     */
    private boolean mosaic;
    private OnImageDisplayRectChangedListener listener;

    public MosaicView(Context context) {
        this(context, null);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Both paints draw round-capped strokes; their widths are in screen pixels and are
        // rescaled to the picture at draw time.
        for (Paint paint : new Paint[]{mosaicPaint, brushPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        mosaicPaint.setStrokeWidth(24 * density);
        brushPaint.setStrokeWidth(4 * density);
        brushPaint.setColor(Color.RED);
    }

    public void setOnImageDisplayRectChangedListener(OnImageDisplayRectChangedListener listener) {
        this.listener = listener;
    }

    /** Decodes the picture; may run off the main thread. */
    public void setSrcPath(String path) {
        // Nothing changes when decoding fails, so the view keeps any earlier picture.
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(path, MAX_PIXELS);
        if (bitmap == null) {
            return;
        }
        srcBitmap = bitmap;
        // Shrinks the picture by BLOCK_SIZE without filtering, e.g. 1000x800 to 41x33; Math.max
        // turns a side under 24 pixels into one pixel rather than zero.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / BLOCK_SIZE),
                Math.max(1, bitmap.getHeight() / BLOCK_SIZE), false);
        // Scaling back up without filtering turns each small pixel into a flat block over the
        // pixels it stands for, e.g. 1000 / 41 ≈ 24.4 picture pixels wide.
        Bitmap blocks = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
        // Since the shader lines up with the picture's own coordinates, a mosaic stroke paints
        // exactly the blocks that lie under it.
        mosaicPaint.setShader(new BitmapShader(blocks, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The edit canvas and display rectangle are rebuilt on the main thread, because setSrcPath
        // may run elsewhere.
        post(new Runnable() {
            @Override
            public void run() {
                resetEdits();
                updateDisplayRect();
            }
        });
    }

    public void setMode(MosaicMode mode) {
        this.mode = mode;
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean hasMosaic() {
        return mosaic;
    }

    /** Drops every stroke. */
    public void resetEdits() {
        if (srcBitmap != null) {
            // A mutable copy, so strokes never touch srcBitmap and a later reset can start from it
            // again.
            editBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            editCanvas = new Canvas(editBitmap);
        }
        edited = false;
        mosaic = false;
        invalidate();
    }

    /** Fits the picture to the view again. */
    public void resetDisplay() {
        updateDisplayRect();
    }

    /** Where the picture shows in the view, or null before it is loaded and laid out. */
    public Rect getImageDisplayRect() {
        return displayRect == null ? null : new Rect(displayRect);
    }

    public RectF getImageZoomRect() {
        return displayRect == null ? null : new RectF(displayRect);
    }

    /** A copy of the painted picture, which the caller owns. */
    public Bitmap getMosaicBitmap() {
        // A read-only copy, so later strokes do not change it.
        return editBitmap == null ? null : editBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDisplayRect();
    }

    private void updateDisplayRect() {
        if (srcBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A fit-centre scale, which also enlarges a picture smaller than the view. For example, a
        // 2000x1000 picture in a 1080x1920 view gets scale min(0.54, 1.92) = 0.54 and size
        // 1080x540, placed at left 0 and top (1920 - 540) / 2 = 690.
        float scale = Math.min(1f * getWidth() / srcBitmap.getWidth(), 1f * getHeight() / srcBitmap.getHeight());
        int width = Math.round(srcBitmap.getWidth() * scale);
        int height = Math.round(srcBitmap.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        Rect rect = new Rect(left, top, left + width, top + height);
        displayMatrix.setScale(scale, scale);
        displayMatrix.postTranslate(left, top);
        // Touch points are mapped back through the inverse into picture pixels.
        displayMatrix.invert(touchMatrix);
        // The listener only hears of a rectangle that differs from the last one, so a resize that
        // gives the same fit is not reported.
        boolean changed = !rect.equals(displayRect);
        displayRect = rect;
        invalidate();
        if (changed && listener != null) {
            listener.onImageDisplayRectChanged(getImageDisplayRect());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (editBitmap != null && displayRect != null) {
            canvas.drawBitmap(editBitmap, displayMatrix, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to other views; once a stroke starts, returning true
        // keeps the move events coming.
        if (!isEnabled() || mode == MosaicMode.NONE || editCanvas == null || displayRect == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        touchMatrix.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                // The path is in picture pixels and restarts at every down.
                path.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(point[0], point[1]);
                Paint paint = mode == MosaicMode.PATH ? mosaicPaint : brushPaint;
                // Strokes are as wide on screen whatever the picture's scale.
                float width = paint.getStrokeWidth();
                paint.setStrokeWidth(width / (displayRect.width() * 1f / srcBitmap.getWidth()));
                // Each move draws the whole path since the down again, not only the newest
                // segment.
                editCanvas.drawPath(path, paint);
                paint.setStrokeWidth(width);
                edited = true;
                mosaic |= mode == MosaicMode.PATH;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }
}
