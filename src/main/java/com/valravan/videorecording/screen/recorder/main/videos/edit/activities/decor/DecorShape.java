/*
 * Keeps the geometry of a rotatable overlay box and draws it. Centre, size and padding decide
 * where onDraw's content lands. contains tests a touch point against the turned box, and the scale
 * methods resize the box or, with scaleX and scaleY, move its centre. Subclasses paint in onDraw,
 * and draw builds the canvas transform around that call, so onDraw works in content coordinates.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A decoration laid over the video: a box centred on (x, y), turned by a rotation in degrees, with
 * padding around its content. The timestamp is its id, the time it was added.
 */
public abstract class DecorShape {
    /**
     * The centre in overlay pixels; width and height are the whole box, padding included.
     */
    public float x;
    public float y;
    protected float width;
    protected float height;
    private float rotation;
    private float padding;
    private boolean visible = true;
    private long timestamp;

    public DecorShape(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Every field is copied, including timestamp, so the copy keeps the same id as the original.
     */
    public DecorShape(DecorShape other) {
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
        rotation = other.rotation;
        padding = other.padding;
        visible = other.visible;
        timestamp = other.timestamp;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    /**
     * Padding comes off both sides, e.g. width 100 and padding 10 give a content width of 80.
     */
    public float getContentWidth() {
        return width - 2 * padding;
    }

    public float getContentHeight() {
        return height - 2 * padding;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The unrotated box around the centre.
     */
    public RectF getBounds() {
        // Rotation is ignored here, e.g. centre (50, 40) and size 20 by 10 give left 40, top 35,
        // right 60, bottom 45.
        return new RectF(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
    }

    /**
     * Whether a point falls inside the rotated box: the point is turned back by the rotation and
     * tested against the unrotated box.
     */
    public boolean contains(float px, float py) {
        Matrix m = new Matrix();
        // Turning the point by the negated angle about the centre undoes draw's rotation, so the
        // plain box can be used for the test.
        m.setRotate(-rotation, x, y);
        float[] point = {px, py};
        m.mapPoints(point);
        return getBounds().contains(point[0], point[1]);
    }

    /**
     * Grows or shrinks the whole box, padding included, about its centre.
     */
    public void scale(float factor) {
        // Padding scales with the box so the content keeps its share of it, and the centre stays
        // put.
        width *= factor;
        height *= factor;
        padding *= factor;
    }

    /**
     * Unlike scale, padding is left as it is, so the content width changes by the whole width
     * change.
     */
    public void scaleWidth(float factor) {
        width *= factor;
    }

    public void scaleHeight(float factor) {
        height *= factor;
    }

    /**
     * Moves the centre when the overlay is resized, so the decoration keeps its relative place.
     */
    public void scaleX(float factor) {
        // The coordinate itself is multiplied, e.g. x 100 with factor 1.5 becomes 150.
        x *= factor;
    }

    public void scaleY(float factor) {
        y *= factor;
    }

    /**
     * Draws the shape turned about its centre; onDraw paints the content with its top-left corner
     * at the origin.
     */
    public void draw(Canvas canvas) {
        // save and restore bracket the transforms, so later drawing on the same canvas is neither
        // turned nor shifted.
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation);
        // After turning about the centre, this moves the origin to the content's top-left corner,
        // e.g. 40 left of the centre for width 100 and padding 10.
        canvas.translate(-width / 2 + padding, -height / 2 + padding);
        onDraw(canvas);
        canvas.restore();
    }

    /**
     * Empty by default, so a plain DecorShape draws nothing.
     */
    public void onDraw(Canvas canvas) {
    }
}
