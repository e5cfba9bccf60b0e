/*
 * Pairs image parameters with a byte array sized width * bytesPerPixel, which RowEncoder fills and
 * ImageWriter writes; bytes is package-private, so only this package touches it.
 */
package com.valravan.videorecording.screen.recorder.main.picture.png;

/**
 * One row of samples in PNG order, filled from ARGB pixels by {@link RowEncoder} and written by
 * {@link ImageWriter}.
 */
public class RowBuffer {
    public final ImageParams imageParams;
    public final int[] pixels;
    final byte[] bytes;

    public RowBuffer(ImageParams imageParams, int[] pixels) {
        this.imageParams = imageParams;
        this.pixels = pixels;
        this.bytes = new byte[imageParams.width * imageParams.bytesPerPixel];
    }
}
