/*
 * Glide bitmap transformation that blurs the decoded image with BlurUtils, then center-crops the
 * blurred result to the requested output size. Sampling and radius are fixed at construction and
 * copied into a fresh BlurParams on every transform.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.valravan.videorecording.screen.recorder.utils.image.blur.BlurParams;
import com.valravan.videorecording.screen.recorder.utils.image.blur.BlurUtils;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {
    private Context appContext;
    private int sampling = 1;
    private int blurRadius = 7;

    public BlurTransformation(Context context, int sampling, int blurRadius) {
        // Only the application context is kept, so the transformation does not hold an activity
        // context for as long as it lives.
        this.appContext = context.getApplicationContext();
        this.sampling = sampling;
        this.blurRadius = blurRadius;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return blurBitmap(pool, toTransform, outWidth, outHeight);
    }

    /**
     * Blurs at the source's full size first and crops afterwards. Returns null when the source is
     * null or when BlurUtils produces no bitmap.
     */
    private Bitmap blurBitmap(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        if (source == null) return null;

        BlurParams blurParams = new BlurParams();
        blurParams.width = source.getWidth();
        blurParams.height = source.getHeight();
        blurParams.sampling = sampling;
        blurParams.radius = blurRadius;
        Bitmap blurredBitmap = BlurUtils.blur(appContext, source, blurParams);
        if (blurredBitmap == null) return null;

        Bitmap result = TransformationUtils.centerCrop(pool, blurredBitmap, outWidth, outHeight);

        // centerCrop can return its input unchanged when no crop is needed. The intermediate
        // blurred bitmap is recycled only when a new result was produced, so the returned bitmap
        // is never recycled.
        if (blurredBitmap != result) {
            blurredBitmap.recycle();
        }
        return result;
    }
}
