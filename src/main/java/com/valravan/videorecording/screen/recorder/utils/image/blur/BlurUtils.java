/*
 * Scales the source to the sampled size, blurs that copy with ImageUtils.blurBitmap, and frees the
 * copy.
 */
package com.valravan.videorecording.screen.recorder.utils.image.blur;

import android.content.Context;
import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.utils.ImageUtils;

/**
 * Blurs a bitmap as its parameters say: scaled down by the sampling factor, then box-blurred.
 */
public class BlurUtils {

    /** A new blurred bitmap, or null when the parameters leave nothing to draw. */
    public static Bitmap blur(Context context, Bitmap source, BlurParams params) {
        int sampling = Math.max(1, params.sampling);
        // Example: width 1080, height 1920 and sampling 4 give 270 by 480; a factor above either
        // size rounds it to 0, and null is returned.
        int width = params.width / sampling;
        int height = params.height / sampling;
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap blurred = ImageUtils.blurBitmap(scaled, Math.max(0, params.radius));
        // createScaledBitmap can return the source itself when the size already matches, and the
        // caller's bitmap must not be recycled.
        if (scaled != source) {
            scaled.recycle();
        }
        return blurred;
    }
}
