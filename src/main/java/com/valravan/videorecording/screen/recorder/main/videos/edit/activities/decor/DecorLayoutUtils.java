/*
 * A single stateless static method; the caller's rectangle is the only thing it changes.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Keeps decorations on the video.
 */
public class DecorLayoutUtils {

    /**
     * Moves rect, in place, so that the box it makes when turned by rotation degrees about its
     * centre lies inside area; a box wider or taller than the area is centred on it along that
     * side. Only the position changes, never the size.
     */
    public static void keepInsideArea(Context context, RectF rect, float rotation, Rect area) {
        RectF turned = new RectF(rect);
        Matrix m = new Matrix();
        // Turning about the rectangle's own centre leaves that centre in place, and mapRect yields
        // the axis-aligned bounds of the turned box.
        m.setRotate(rotation, rect.centerX(), rect.centerY());
        m.mapRect(turned);
        float dx = 0;
        float dy = 0;
        // Example: rect (0,0,100,50) turned by 90 has bounds (25,-25,75,75). In area (0,0,200,200)
        // the width fits and left is inside, so dx is 0; top -25 gives dy 25, and rect becomes
        // (0,25,100,75).
        if (turned.width() > area.width()) {
            dx = area.exactCenterX() - turned.centerX();
        } else if (turned.left < area.left) {
            dx = area.left - turned.left;
        } else if (turned.right > area.right) {
            dx = area.right - turned.right;
        }
        if (turned.height() > area.height()) {
            dy = area.exactCenterY() - turned.centerY();
        } else if (turned.top < area.top) {
            dy = area.top - turned.top;
        } else if (turned.bottom > area.bottom) {
            dy = area.bottom - turned.bottom;
        }
        rect.offset(dx, dy);
    }
}
