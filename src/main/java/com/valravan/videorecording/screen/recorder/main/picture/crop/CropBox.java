/*
 * Keeps the crop rectangle, in view coordinates, and the image bounds it must stay in. A touch
 * handler first asks getTouchHandle which part a touch hits, then passes each drag delta with that
 * value to moveHandle. moveHandle either shifts the whole box, clamped to the image, or grows the
 * named edges. Every change invalidates the view and reports the new centre to the move listener.
 * Touch, move and draw calls do nothing until init or initialize sets a box.
 */
package com.valravan.videorecording.screen.recorder.main.picture.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop rectangle drawn over a {@link CropImageView}: finds which edge or the inside a touch
 * hits, moves or grows the rectangle inside the image bounds, and draws it with its handles and
 * the dimmed outside.
 */
public class CropBox {
    /** Touch handles, combined as flags; GROW_NONE means nothing was hit. */
    public static final int GROW_NONE = 1;
    /**
     * Each flag has its own bit, so a corner touch gives two of them; for example, left plus top
     * is 2 | 8 = 10.
     */
    public static final int GROW_LEFT_EDGE = 1 << 1;
    public static final int GROW_RIGHT_EDGE = 1 << 2;
    public static final int GROW_TOP_EDGE = 1 << 3;
    public static final int GROW_BOTTOM_EDGE = 1 << 4;
    public static final int MOVE = 1 << 5;

    public enum HandleLocation {
        /** Handles sit on the edges. */
        On,
        /** Handles sit just inside the edges, so they stay visible when the box fills the view. */
        In
    }

    public enum HighlightMode {
        None,
        Grow
    }

    public interface MoveListener {
        void onMove(float x, float y);

        void onMoveEnd(float x, float y);
    }

    private final View view;
    /**
     * Scales the hit slop (20), minimum size (25), handle radius (6) and stroke width (2), so all
     * of them are in dp.
     */
    private final float density;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outsidePaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect imageRect;
    private RectF cropRect;
    private boolean maintainAspectRatio;
    private float aspectRatio;
    private boolean limitSize;
    private HandleLocation handleLocation = HandleLocation.On;
    private HighlightMode highlightMode = HighlightMode.Grow;
    private MoveListener moveListener;

    public CropBox(View view) {
        this.view = view;
        density = view.getResources().getDisplayMetrics().density;
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(Color.WHITE);
        // Half-transparent black, laid over the part of the image outside the box.
        outsidePaint.setColor(0x88000000);
        handlePaint.setColor(Color.WHITE);
    }

    /** imageRect bounds the box; the box starts as cropRect. */
    public void init(Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        initialize(imageRect, cropRect, maintainAspectRatio, true);
    }

    public void initialize(Rect imageRect, RectF cropRect, boolean maintainAspectRatio,
                           boolean highlighted) {
        // Both rectangles are copied, so later changes to the caller's objects do not move the
        // box.
        this.imageRect = new Rect(imageRect);
        this.cropRect = new RectF(cropRect);
        this.maintainAspectRatio = maintainAspectRatio;
        // The ratio kept under maintainAspectRatio is the starting box's width over its height;
        // for example, 300 by 200 gives 1.5. A zero-height box falls back to 1.
        aspectRatio = cropRect.height() == 0 ? 1 : cropRect.width() / cropRect.height();
        highlightMode = highlighted ? HighlightMode.Grow : HighlightMode.None;
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setHandleLocation(HandleLocation handleLocation) {
        this.handleLocation = handleLocation;
        view.invalidate();
    }

    /** Whether a grown box is kept inside the image bounds; a moved box always is. */
    public void setLimitSize(boolean limitSize) {
        this.limitSize = limitSize;
    }

    public void setHighlightMode(HighlightMode highlightMode) {
        this.highlightMode = highlightMode;
    }

    /**
     * Rounds each edge to the nearest pixel, in the same view coordinates as imageRect.
     */
    public Rect getCropRect() {
        return new Rect(Math.round(cropRect.left), Math.round(cropRect.top),
                Math.round(cropRect.right), Math.round(cropRect.bottom));
    }

    /** Which edges (flags), MOVE for the inside, or GROW_NONE, a touch at (x, y) hits. */
    public int getTouchHandle(float x, float y) {
        if (cropRect == null || highlightMode == HighlightMode.None) {
            return GROW_NONE;
        }
        // 20 dp of slop around each edge. The two range checks reject touches that are near an
        // edge's line but far beyond the box along it.
        float hysteresis = 20 * density;
        boolean verticalCheck = y >= cropRect.top - hysteresis && y < cropRect.bottom + hysteresis;
        boolean horizCheck = x >= cropRect.left - hysteresis && x < cropRect.right + hysteresis;
        int handle = GROW_NONE;
        if (Math.abs(cropRect.left - x) < hysteresis && verticalCheck) {
            handle |= GROW_LEFT_EDGE;
        }
        if (Math.abs(cropRect.right - x) < hysteresis && verticalCheck) {
            handle |= GROW_RIGHT_EDGE;
        }
        if (Math.abs(cropRect.top - y) < hysteresis && horizCheck) {
            handle |= GROW_TOP_EDGE;
        }
        if (Math.abs(cropRect.bottom - y) < hysteresis && horizCheck) {
            handle |= GROW_BOTTOM_EDGE;
        }
        // MOVE is returned only when no edge is near and the point is inside the box, so the edge
        // bands win over moving.
        if (handle == GROW_NONE && cropRect.contains(x, y)) {
            return MOVE;
        }
        // GROW_NONE's bit starts set and is cleared from any real hit; for example, a touch near
        // the left and top edges gives 1 | 2 | 8 = 11, returned as 10.
        return handle == GROW_NONE ? GROW_NONE : handle & ~GROW_NONE;
    }

    /** Moves the box, or the edges that handle names, by (dx, dy) view pixels. */
    public void moveHandle(int handle, float dx, float dy) {
        if (handle == GROW_NONE || cropRect == null) {
            return;
        }
        if (handle == MOVE) {
            // The shift is clamped so the box stops flush with the image edge. For example, with
            // the box's left at 50, the image's left at 0 and dx -80, the move is -50.
            float moveX = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
            float moveY = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
            cropRect.offset(moveX, moveY);
        } else {
            growBy(handle, dx, dy);
        }
        // The listener hears the new centre after every move or grow; nothing in this class calls
        // onMoveEnd.
        view.invalidate();
        if (moveListener != null) {
            moveListener.onMove(cropRect.centerX(), cropRect.centerY());
        }
    }

    private void growBy(int handle, float dx, float dy) {
        // Each dragged edge stops 25 dp short of the opposite one, so the box cannot flip or
        // vanish. For example, at density 2 with left 100 and right 200, a dx of 180 leaves left
        // at 150.
        float minSize = 25 * density;
        RectF r = new RectF(cropRect);
        if ((handle & GROW_LEFT_EDGE) != 0) {
            r.left = Math.min(r.left + dx, r.right - minSize);
        }
        if ((handle & GROW_RIGHT_EDGE) != 0) {
            r.right = Math.max(r.right + dx, r.left + minSize);
        }
        if ((handle & GROW_TOP_EDGE) != 0) {
            r.top = Math.min(r.top + dy, r.bottom - minSize);
        }
        if ((handle & GROW_BOTTOM_EDGE) != 0) {
            r.bottom = Math.max(r.bottom + dy, r.top + minSize);
        }
        if (maintainAspectRatio) {
            // The width leads; the height follows it from the fixed edge.
            float height = r.width() / aspectRatio;
            if ((handle & GROW_TOP_EDGE) != 0) {
                r.top = r.bottom - height;
            } else {
                r.bottom = r.top + height;
            }
        }
        if (limitSize) {
            // RectF.intersect clips r to the image only when the two overlap; otherwise r is left
            // as it is.
            r.intersect(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        }
        cropRect.set(r);
    }

    public void draw(Canvas canvas) {
        if (cropRect == null) {
            return;
        }
        if (highlightMode == HighlightMode.Grow) {
            // The box is clipped out so only the image outside it is darkened. save and restore
            // keep that clip off the outline and handles drawn next.
            canvas.save();
            Path path = new Path();
            path.addRect(cropRect, Path.Direction.CW);
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(imageRect, outsidePaint);
            canvas.restore();
        }
        canvas.drawRect(cropRect, outlinePaint);
        if (highlightMode == HighlightMode.Grow) {
            float radius = 6 * density;
            // With In, each handle's centre moves one radius inward, so the circle sits inside the
            // box's edge.
            float inset = handleLocation == HandleLocation.In ? radius : 0;
            canvas.drawCircle(cropRect.left + inset, cropRect.centerY(), radius, handlePaint);
            canvas.drawCircle(cropRect.right - inset, cropRect.centerY(), radius, handlePaint);
            canvas.drawCircle(cropRect.centerX(), cropRect.top + inset, radius, handlePaint);
            canvas.drawCircle(cropRect.centerX(), cropRect.bottom - inset, radius, handlePaint);
        }
    }
}
