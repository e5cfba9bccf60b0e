/*
 * Provides helpers that turn dp into pixels and load an image file as a bitmap that is both
 * downsampled and size-bounded. decodeSampledBitmap reads only the image bounds first, picks a
 * sample size from the target width, and decodes the file. It then passes the result to
 * compressBitmap, which re-encodes it as JPEG until it is about 100 KB or less.
 */
package com.daldato.notify.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    /**
     * Cached screen density; 0 means it has not been read yet.
     */
    private static float density = 0;

    public static int dpToPx(Context context, float dp) {
        if (context == null || dp <= 0) {
            return 0;
        }
        // Density is read from the first non-null context passed in and reused for every later
        // call.
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dp * density + 0.5f);
    }

    public static Bitmap decodeSampledBitmap(String pathName, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // first pass only reads the image bounds
        BitmapFactory.decodeFile(pathName, options);

        // Turned back off so the second decodeFile call returns real pixels instead of only
        // bounds.
        options.inJustDecodeBounds = false;
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        try {
            float ratio = outHeight / outWidth;
            float width = maxWidth;
            float maxHeight = ratio * width;
            int sampleSize;
            // For a landscape image, e.g. 2000 px wide with maxWidth 800, this gives 2000 / 800 =
            // 2.5, truncated to 2.
            if (outWidth > outHeight && outWidth > width) {
                sampleSize = (int) (options.outWidth / width);
            } else if (outWidth < outHeight && outHeight > maxHeight) {
                sampleSize = (int) (options.outHeight / maxHeight);
            } else {
                sampleSize = 1;
            }
            // Guards against a computed sample size of zero when the ratio is below one.
            options.inSampleSize = sampleSize <= 0 ? 1 : sampleSize;
            Bitmap bitDe = BitmapFactory.decodeFile(pathName, options);
            return compressBitmap(bitDe);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap compressBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // lower the JPEG quality until the data fits in 100 KB
        while (baos.toByteArray().length / 1024 > 100) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // The JPEG bytes are decoded again, so the caller gets a new bitmap that reflects the
        // lossy quality.
        return BitmapFactory.decodeStream(isBm, null, null);
    }
}
