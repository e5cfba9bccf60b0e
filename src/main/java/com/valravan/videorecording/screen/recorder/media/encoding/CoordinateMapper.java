/*
 * Maps points into a target coordinate rectangle whose axes may run in either direction. Each mapX
 * or mapY compares the start and end of its axis to choose whether to add to or subtract from the
 * start value. The amount is the span: the axis length times the point's fraction along it.
 * Overloads that take a width or height first divide the pixel position by it, and give the start
 * value when that dimension is 0. The other overloads take the fraction directly. CoordinatesF
 * holds the rectangle.
 */
package com.valravan.videorecording.screen.recorder.media.encoding;

import android.graphics.PointF;

import com.valravan.videorecording.screen.recorder.media.util.Size;

public class CoordinateMapper {
    private static final CoordinatesF defaultBounds;

    static {
        // Because the constructor takes (startX, endX, endY, startY), this gives X from -1 to 1
        // and Y from startY 1 to endY -1.
        defaultBounds = new CoordinatesF(-1, 1, -1, 1);
    }

    public static PointF mapPoint(float x, float y, Size size, CoordinatesF coordinates) {
        return new PointF(mapX(x, size.getWidth(), coordinates),
                mapY(y, size.getHeight(), coordinates));
    }

    public static PointF mapPoint(float x, float y, CoordinatesF coordinates) {
        return new PointF(mapX(x, coordinates),
                mapY(y, coordinates));
    }

    public static float mapX(float x, int width, final CoordinatesF coordinates) {
        // Example with startX -1 and endX 1: x = 540 in a width of 1080 gives a span of 2 * 0.5 =
        // 1, so the result is 0. If the axis ran from 1 to -1, x = 0 would give 1.
        return coordinates.startX < coordinates.endX
                ? coordinates.startX + spanX(x, width, coordinates)
                : coordinates.startX - spanX(x, width, coordinates);
    }

    public static float mapX(float x, final CoordinatesF coordinates) {
        return coordinates.startX < coordinates.endX
                ? coordinates.startX + spanX(x, coordinates)
                : coordinates.startX - spanX(x, coordinates);
    }

    public static float mapY(float y, int height, final CoordinatesF coordinates) {
        // The test is endY below startY, the reverse of the X test. With startY 1 and endY -1, y =
        // 0 maps to 1 and y = height maps to -1, so pixel rows counted downward land on an upward
        // axis.
        return coordinates.endY < coordinates.startY
                ? coordinates.startY - spanY(y, height, coordinates)
                : coordinates.startY + spanY(y, height, coordinates);
    }

    public static float mapY(float y, final CoordinatesF coordinates) {
        return coordinates.endY < coordinates.startY
                ? coordinates.startY - spanY(y, coordinates)
                : coordinates.startY + spanY(y, coordinates);
    }

    public static float spanX(float x, int width, final CoordinatesF coordinates) {
        // A width of 0 gives a span of 0, so mapX returns startX instead of dividing by zero. An x
        // outside 0..width maps outside the rectangle.
        if (width != 0) {
            return Math.abs(coordinates.endX - coordinates.startX) * (x / width);
        }
        return 0;
    }

    public static float spanX(float x, final CoordinatesF coordinates) {
        // Here x is already a fraction of the axis: 0.25 across a span of 2 gives 0.5.
        return Math.abs(coordinates.endX - coordinates.startX) * x;
    }

    public static float spanY(float y, int height, final CoordinatesF coordinates) {
        if (height != 0) {
            return Math.abs(coordinates.startY - coordinates.endY) * (y / height);
        }
        return 0;
    }

    public static float spanY(float y, final CoordinatesF coordinates) {
        return Math.abs(coordinates.startY - coordinates.endY) * y;
    }

    public static class CoordinatesF {
        public float startX;
        public float startY;
        public float endX;
        public float endY;

        public CoordinatesF() {
        }

        /**
         * The arguments list Y as end before start, unlike the field order.
         */
        public CoordinatesF(float startX, float endX, float endY, float startY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final CoordinatesF other = (CoordinatesF) o;
            // Uses float ==, so a NaN field never matches and 0.0 equals -0.0.
            return startX == other.startX
                    && startY == other.startY
                    && endX == other.endX
                    && endY == other.endY;
        }

        @Override
        public String toString() {
            // Prints the values in constructor argument order, not in field order.
            return "CoordinatesF(" + startX + ", " + endX + ", " + endY + ", " + startY + ")";
        }
    }
}
