/*
 * Computes where a source image lands inside a canvas, as a Rect in canvas pixels. scaleRect
 * rejects non-positive canvas sizes. It returns the whole canvas for a non-positive source size,
 * and also for FIT_XY, UNKNOWN and null. Otherwise it hands off to a helper that scales by the
 * smaller or larger axis ratio and centres the result.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.graphics.Rect;

public class ScaleTypeUtils {

    public enum ScaleType {
        UNKNOWN(-1),
        FIT_XY(0),
        FIT_CENTER(1),
        CENTER_CROP(2),
        CENTER_INSIDE(3);

        /**
         * A numeric code for each constant; scaleRect compares the constants themselves, not this
         * value.
         */
        final int value;

        ScaleType(int val) {
            this.value = val;
        }
    }


    public static Rect scaleRect(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight,
                              ScaleType scaleType) {
        if (canvasWidth <= 0 || canvasHeight <= 0) {
            throw new IllegalArgumentException("canvas width and height <= 0");
        }
        // A source with no usable size is stretched over the full canvas.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return new Rect(0, 0, canvasWidth, canvasHeight);
        }
        if (scaleType == ScaleType.FIT_CENTER) {
            return fitCenter(canvasWidth, canvasHeight, srcWidth, srcHeight);
        } else if (scaleType == ScaleType.CENTER_CROP) {
            return centerCrop(canvasWidth, canvasHeight, srcWidth, srcHeight);
        }else if(scaleType == ScaleType.CENTER_INSIDE){
            return centerInside(canvasWidth, canvasHeight, srcWidth, srcHeight);
        }else {
            return new Rect(0, 0, canvasWidth, canvasHeight);
        }
    }

    private static Rect fitCenter(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight) {
        logScale("before: source:" + srcWidth + "x" + srcHeight +
                " canvas:" + canvasWidth + "x" + canvasHeight);

        float scaleX = canvasWidth * 1.0f / srcWidth;
        float scaleY = canvasHeight * 1.0f / srcHeight;
        // The smaller ratio keeps the whole source visible; a 200x100 source on a 100x200 canvas
        // gives ratios 0.5 and 2, a target of 100x50 and offsets 0 and 75, so Rect(0,75,100,125).
        float scaleResult = Math.min(scaleX, scaleY);
        // The int casts truncate, so the target can fall a pixel short, and integer division drops
        // an odd leftover pixel from the offset.
        int targetWidth = (int) (srcWidth * scaleResult);
        int targetHeight = (int) (srcHeight * scaleResult);
        int realOffsetX = (canvasWidth - targetWidth) / 2;
        int realOffsetY = (canvasHeight - targetHeight) / 2;
        logScale("finally fit_center: source:" + realOffsetX + "," + realOffsetY + "," +
                targetWidth + "," + targetHeight + " canvas:" + canvasWidth + "x" + canvasHeight);
        return new Rect(realOffsetX, realOffsetY, realOffsetX + targetWidth,
                realOffsetY + targetHeight);

    }

    /**
     * 居中裁剪
     */
    private static Rect centerCrop(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight) {
        logScale("before: source:" + srcWidth + "x" + srcHeight +
                " canvas:" + canvasWidth + "x" + canvasHeight);

        float scaleX = canvasWidth * 1.0f / srcWidth;
        float scaleY = canvasHeight * 1.0f / srcHeight;
        // The larger ratio fills the canvas and lets the source run past it; the same 200x100
        // source on 100x200 scales by 2 to 400x200, giving Rect(-150,0,250,200) with edges outside
        // the canvas.
        float scaleResult = Math.max(scaleX, scaleY);
        int targetWidth = (int) (srcWidth * scaleResult);
        int targetHeight = (int) (srcHeight * scaleResult);
        int realOffsetX = (canvasWidth - targetWidth) / 2;
        int realOffsetY = (canvasHeight - targetHeight) / 2;
        logScale("finally center_crop: source:" + realOffsetX + "," + realOffsetY + "," +
                targetWidth + "," + targetHeight + " canvas:" + canvasWidth + "x" + canvasHeight);
        return new Rect(realOffsetX, realOffsetY, realOffsetX + targetWidth,
                realOffsetY + targetHeight);

    }

    /**
     * 居中同比缩放
     */
    private static Rect centerInside(int canvasWidth, int canvasHeight, int srcWidth, int srcHeight){
        logScale("before: source:" + srcWidth + "x" + srcHeight +
                " canvas:" + canvasWidth + "x" + canvasHeight);

        float scaleX = canvasWidth * 1.0f / srcWidth;
        float scaleY = canvasHeight * 1.0f / srcHeight;
        // Capping the ratio at 1 centres a smaller source at its own size; 50x40 on 100x200 gives
        // ratios 2 and 5, capped to 1, so Rect(25,80,75,120).
        float scaleResult = Math.min(Math.min(scaleX, scaleY), 1);
        int targetWidth = (int) (srcWidth * scaleResult);
        int targetHeight = (int) (srcHeight * scaleResult);
        int realOffsetX = (canvasWidth - targetWidth) / 2;
        int realOffsetY = (canvasHeight - targetHeight) / 2;
        logScale("finally center_inside: source:" + realOffsetX + "," + realOffsetY + "," +
                targetWidth + "," + targetHeight + " canvas:" + canvasWidth + "x" + canvasHeight);
        return new Rect(realOffsetX, realOffsetY, realOffsetX + targetWidth,
                realOffsetY + targetHeight);
    }

    private static void logScale(String content) {
        MediaLog.logInfo("ScaleTypeUtil", content);
    }
}
