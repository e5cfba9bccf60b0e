package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.PointF;

public class LineGeometry {

    // True when point E(ex, ey) lies strictly on the positive side of the
    // directed line A -> B, i.e. the cross product of AB and AE is positive.
    public static boolean isLeftOfLine(PointF pointA, PointF pointB, float ex, float ey) {
        return isLeftOfLine(pointA.x, pointA.y, pointB.x, pointB.y, ex, ey);
    }

    /**
     * Uses the line's normal (-dy, dx) dotted with E minus A; a positive result means the point is
     * strictly on that side, and a point on the line returns false.
     */
    public static boolean isLeftOfLine(float ax, float ay, float bx, float by, float ex, float ey) {
        float normalX = -(by - ay);
        float normalY = bx - ax;
        return 0 < normalX * ex + normalY * ey + (-(ax * normalX + ay * normalY));
    }

}
