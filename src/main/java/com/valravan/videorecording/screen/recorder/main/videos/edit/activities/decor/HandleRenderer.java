/*
 * Draws the selection frame and three corner icons for one target shape and reports where those
 * icons sit on screen for hit-testing. Frame and icons are drawn at the shape's unrotated bounds
 * under a canvas rotation about the shape's x,y, and getIconBounds applies the same rotation to
 * each corner so touch tests line up with the drawing. The pressed flags choose which bitmap each
 * icon shows; the overlay sets them on touch down and clears them on up.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

public class HandleRenderer {
    private DecorShape target;
    private boolean enabled = true;

    private Paint borderPaint;
    private Paint iconPaint;
    private Bitmap scaleIcon, leftTopIcon, rightTopIcon;
    private Bitmap scaleActiveIcon, leftTopActiveIcon, rightTopActiveIcon;

    private Resources resources;
    private boolean scaleActive = false, rightTopActive = false, leftTopActive = false;

    public HandleRenderer() {
        // Resources come from the application context, so no Context is passed in; the stroke is
        // 1.3 dp, e.g. 3.9 px at density 3.
        resources = DuRecorderApplication.getAppContext().getResources();
        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#ffffff"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.3f * resources.getDisplayMetrics().density);
        borderPaint.setAntiAlias(true);

        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
    }

    /**
     * Both ids must resolve to a BitmapDrawable or the cast throws; a null pressed bitmap falls
     * back to the normal one.
     */
    public void setLeftTopIcons(int source, int active) {
        leftTopIcon = ((BitmapDrawable) resources.getDrawable(source)).getBitmap();
        leftTopActiveIcon = ((BitmapDrawable) resources.getDrawable(active)).getBitmap();
        if (leftTopActiveIcon == null) {
            leftTopActiveIcon = leftTopIcon;
        }
    }

    public void setRightTopIcons(int source, int active) {
        rightTopIcon = ((BitmapDrawable) resources.getDrawable(source)).getBitmap();
        rightTopActiveIcon = ((BitmapDrawable) resources.getDrawable(active)).getBitmap();
        if (rightTopActiveIcon == null) {
            rightTopActiveIcon = rightTopIcon;
        }
    }

    public void setScaleIcons(int source, int active) {
        scaleIcon = ((BitmapDrawable) resources.getDrawable(source)).getBitmap();
        scaleActiveIcon = ((BitmapDrawable) resources.getDrawable(active)).getBitmap();
        if (scaleActiveIcon == null) {
            scaleActiveIcon = scaleIcon;
        }
    }

    public void setTarget(DecorShape item) {
        this.target = item;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The overlay also checks this to decide whether to accept touches.
     */
    public boolean isActive() {
        return enabled && target != null && target.isVisible();
    }

    public void draw(Canvas c) {
        if (!isActive()) {
            return;
        }
        RectF bounds = target.getBounds();

        // save and restore keep the rotation from affecting later drawing on the same canvas.
        c.save();
        c.rotate(target.getRotation(), target.x, target.y);
        c.drawRect(bounds, borderPaint);
        drawIcons(c, bounds);
        c.restore();
    }

    private void drawIcon(Canvas canvas, float x, float y, Bitmap icon) {
        if (icon != null) {
            // Centres the bitmap on the corner point; the halves use integer division.
            canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, iconPaint);
        }
    }

    private void drawIcons(Canvas canvas, final RectF b) {
        drawIcon(canvas, b.right, b.bottom, scaleActive ? scaleActiveIcon : scaleIcon);
        drawIcon(canvas, b.left, b.top, leftTopActive ? leftTopActiveIcon : leftTopIcon);
        drawIcon(canvas, b.right, b.top, rightTopActive ? rightTopActiveIcon : rightTopIcon);
    }

    /**
     * Rotates the corner about the target's x,y by the drawing angle, then returns an axis-aligned
     * box the icon's size centred there. Example: rotating 90 degrees about (0,0) maps (10,0) to
     * (0,10), so a 40 by 40 icon gives -20,-10 to 20,30.
     */
    private RectF getIconBounds(float x, float y, Bitmap icon) {
        float[] p = new float[2];
        Matrix m = new Matrix();
        m.setRotate(target.getRotation(), target.x, target.y);
        m.mapPoints(p, new float[]{x, y});
        int w = icon.getWidth(), h = icon.getHeight();
        float dx = p[0] - w / 2, dy = p[1] - h / 2;
        return new RectF(dx, dy, dx + w, dy + h);
    }

    public RectF getScaleIconBounds() {
        // Without a target or icon the result is an empty RectF, whose contains() is always false,
        // so that handle cannot be hit.
        if (target == null || scaleIcon == null) {
            return new RectF();
        }
        RectF b = target.getBounds();
        return getIconBounds(b.right, b.bottom, scaleIcon);
    }

    public RectF getLeftTopIconBounds() {
        if (target == null || leftTopIcon == null) {
            return new RectF();
        }
        RectF b = target.getBounds();
        return getIconBounds(b.left, b.top, leftTopIcon);
    }

    public RectF getRightTopIconBounds() {
        if (target == null || rightTopIcon == null) {
            return new RectF();
        }
        RectF b = target.getBounds();
        return getIconBounds(b.right, b.top, rightTopIcon);
    }

    public void setScaleActive(boolean active) {
        this.scaleActive = active;
    }

    public void setLeftTopActive(boolean active) {
        this.leftTopActive = active;
    }

    public void setRightTopActive(boolean active) {
        this.rightTopActive = active;
    }
}
