/*
 * Checks and holds a PNG's width, height, sample depth and alpha flag, and derives bytes per pixel
 * from them. Sizes must be positive and only 8-bit samples are accepted; anything else throws
 * IllegalArgumentException.
 */
package com.valravan.videorecording.screen.recorder.main.picture.png;

/**
 * Size and pixel format of a PNG that {@link ImageWriter} writes: truecolour, with or without
 * alpha.
 */
public class ImageParams {
    public final int width;
    public final int height;
    public final int bitDepth;
    public final boolean alpha;
    /** Bytes of one pixel: three for RGB, four with alpha (8-bit samples). */
    public final int bytesPerPixel;

    public ImageParams(int width, int height, int bitDepth, boolean alpha) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad image size " + width + "x" + height);
        }
        if (bitDepth != 8) {
            throw new IllegalArgumentException("Only 8-bit samples are written, not " + bitDepth);
        }
        this.width = width;
        this.height = height;
        this.bitDepth = bitDepth;
        this.alpha = alpha;
        // For example, a row of a 720-pixel-wide RGB image takes 720 * 3 = 2160 bytes.
        this.bytesPerPixel = alpha ? 4 : 3;
    }
}
