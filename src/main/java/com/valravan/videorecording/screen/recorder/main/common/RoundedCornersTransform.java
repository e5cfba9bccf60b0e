/*
 * Glide transformation that draws the source bitmap into a square, pooled ARGB_8888 bitmap with
 * rounded corners. The square's side is the source's shorter edge, and the corner radius is scaled
 * from the requested output size to that side.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedCornersTransform extends BitmapTransformation {
    /**
     * Radius in output pixels, set by the constructor; the Context argument is not used.
     */
    private float radius = 0F;

    public RoundedCornersTransform(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return roundCorners(pool, bitmap, outWidth, outHeight);
    }

    private Bitmap roundCorners(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        if (bitmap == null) {
            return null;
        }

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int minLoadSize = Math.min(outWidth, outHeight);
        // Example: a 400×300 bitmap, a 100×100 output and radius 10 give a size of 300 and a
        // corner radius of 300 / 100 × 10 = 30.
        float currentRadius = (float) size / minLoadSize * radius;

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The clamped shader starts at the origin, so the square shows the source's top-left
        // region rather than a centered crop.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rect = new RectF(0f, 0f, size, size);
        canvas.drawRoundRect(rect, currentRadius, currentRadius, paint);

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
