/*
 * Serializable snapshot of scale, center point and orientation. The center is kept as two floats
 * because PointF is not Serializable, and getCenter builds a fresh PointF on each call, so callers
 * cannot change the stored values.
 */
package com.davemorrissey.labs.subscaleview;

import android.graphics.PointF;

import java.io.Serializable;

public class ImageViewState implements Serializable{

    private float scale;
    private float centerX;
    private float centerY;
    private int orientation;

    public ImageViewState(float scale, PointF center, int orientation) {
        this.scale = scale;
        this.centerX = center.x;
        this.centerY = center.y;
        this.orientation = orientation;
    }

    public float getScale() {
        return scale;
    }

    public PointF getCenter() {
        return new PointF(centerX, centerY);
    }

    public int getOrientation() {
        return orientation;
    }
}
