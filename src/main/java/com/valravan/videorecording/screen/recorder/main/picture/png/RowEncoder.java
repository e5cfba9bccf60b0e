/*
 * Reorders each ARGB int into PNG sample order, with red, green and blue first and alpha last when
 * the image has alpha; argb must hold at least width pixels.
 */
package com.valravan.videorecording.screen.recorder.main.picture.png;

/**
 * Turns ARGB pixels (as Bitmap.getPixels gives them) into the samples of a {@link RowBuffer}.
 */
public class RowEncoder {

    public static void setPixels(RowBuffer rowBuffer, int[] argb) {
        ImageParams params = rowBuffer.imageParams;
        byte[] bytes = rowBuffer.bytes;
        int j = 0;
        for (int i = 0; i < params.width; i++) {
            int pixel = argb[i];
            // For example, the pixel 0x80FF0000 in an image with alpha becomes the bytes FF 00 00
            // 80.
            bytes[j++] = (byte) (pixel >> 16);
            bytes[j++] = (byte) (pixel >> 8);
            bytes[j++] = (byte) pixel;
            if (params.alpha) {
                bytes[j++] = (byte) (pixel >>> 24);
            }
        }
    }
}
