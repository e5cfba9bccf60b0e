/*
 * Wraps the menu's anchor view and derives its screen box from the center reported by
 * DensityUtil.getViewCenter. Left and top subtract half the size with integer division: a center
 * of (300, 500) and a width of 101 give a left of 250.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.menu;

import android.graphics.Point;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;

public class FloatingMenuAnchor {
    private final View anchor;

    public FloatingMenuAnchor(View view) {
        anchor = view;
    }

    public Point getCenter() {
        return DensityUtil.getViewCenter(anchor);
    }

    public int getWidth() {
        return anchor.getWidth();
    }

    public int getHeight() {
        return anchor.getHeight();
    }

    public int getLeft() {
        return getCenter().x - getWidth() / 2;
    }

    public int getTop() {
        return getCenter().y - getHeight() / 2;
    }
}
