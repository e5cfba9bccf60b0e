/*
 * Bitmap helpers for saving, reading sizes, decoding with downsampling and rotation, box blurring
 * and rounded-corner cropping. decodeScaledBitmap reads bounds through decodeSize and swaps them
 * for a 90 or 270 degree rotation reported by FileHelper. It then picks a sample size with
 * calculateSampleSize, decodes, rotates, and can scale toward a requested size. blurBitmap runs
 * boxBlurPass twice; each pass writes transposed output, so the second pass blurs columns.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    public static String saveBitmap(File file, Bitmap bitmap) {
        // Defaults to JPEG at quality 90.
        return saveBitmap(file, bitmap, Bitmap.CompressFormat.JPEG, 90);
    }

    /**
     * @return the bitmap saved absolute path
     */
    public static String saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (file == null)
            return null;
        // A null bitmap still deletes the file at that path before returning null.
        if (bitmap == null) {
            file.delete();
            return null;
        }
        String result = null;
        if (file.exists())
            file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean compressed = bitmap.compress(format, quality, out);
            out.flush();
            // Only a successful compress is passed to FileHelper.scanFile and returned as a path;
            // a false result returns null from inside the try, and the finally block still closes
            // the stream.
            if (compressed) {
                FileHelper.scanFile(file.getAbsolutePath());
                result = file.getAbsolutePath();
            } else {
                return null;
            }
        } catch (IOException e) {
            // On an I/O error the file is deleted and result stays null.
            file.delete();
        } finally {
            // Errors while closing are ignored, so they never change the returned value.
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static Dimension decodeSize(String path) {
        return decodeSize(path, true);
    }

    /**
     * @param isGetRawSize, is use raw image's size, if false, will return stored pixel size for display size
     */
    public static Dimension decodeSize(String path, boolean isGetRawSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        // Only the bounds are decoded: outWidth and outHeight are filled without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Dimension size = new Dimension(options.outWidth, options.outHeight);
        // The raw size is the stored pixel size; the display size swaps the two sides for 90 or
        // 270 degrees, so a stored 4000x3000 image rotated 90 reports 3000x4000.
        if (!isGetRawSize) {
            int rotation = FileHelper.getImageRotation(path);
            if (rotation == 90 || rotation == 270) {
                size.setWidth(options.outHeight);
                size.setHeight(options.outWidth);
            }
        }
        return size;
    }

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap decodeSampledBitmap(String path, int maxPixs) {
        // Passing -1 for both desired sides returns the sampled, rotated bitmap with no further
        // scaling.
        return decodeScaledBitmap(path, maxPixs, -1, -1);
    }

    public static Bitmap decodeScaledBitmap(String path, int maxNumOfPixels, int desiredWidth, int desiredHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        Dimension size = decodeSize(path);
        int rotation = FileHelper.getImageRotation(path);
        // After the swap, size is in display orientation, which the desired-size comparison below
        // relies on; the pixel-count limit alone does not depend on orientation.
        if (rotation == 90 || rotation == 270) { // rotated
            int t = size.getWidth();
            size.setWidth(size.getHeight());
            size.setHeight(t);
        }
        // Passing -1 for the minimum side means only the pixel budget bounds the sample size.
        options.inSampleSize = calculateSampleSize(size, -1, maxNumOfPixels);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // A 180 degree rotation is applied here even though it needed no swap of sides.
        if (rotation == 90 || rotation == 180 || rotation == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        if (desiredWidth <= 0 && desiredHeight <= 0) {// size not changed
            return bitmap;
        }

        // A missing desired side falls back to the full display size on that axis.
        if (desiredWidth <= 0) {
            desiredWidth = size.getWidth();
        }
        if (desiredHeight <= 0) {
            desiredHeight = size.getHeight();
        }
        // Integer downscale factor needed to fit: 4000x3000 into 1000x1000 gives ceil(max(4, 3)) =
        // 4, and an inSampleSize of 4 or more already covers it, so the bitmap is returned
        // unchanged.
        float scale = (float) Math.ceil(Math.max((double) size.getWidth() / desiredWidth, (double) size.getHeight() / desiredHeight));
        if (scale <= 1 || scale <= options.inSampleSize) {// size not changed
            return bitmap;
        }
        // Fits the decoded bitmap inside the desired box and keeps its aspect ratio: 2000x1500
        // into 1000x1000 gives min(0.5, 0.667) = 0.5, which yields 1000x750.
        scale = Math.min(desiredWidth / (float)bitmap.getWidth(), desiredHeight / (float)bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static int calculateSampleSize(Dimension size, int minSideLength, int maxNumOfPixels) {
        int initialSize = ImageUtils.computeSampleSize(size, minSideLength, maxNumOfPixels);

        int roundedSize;
        // Values up to 8 round up to a power of two and larger ones up to a multiple of 8: 3
        // becomes 4, 5 becomes 8, 9 becomes 16 and 17 becomes 24.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeSampleSize(Dimension size, int minSideLength, int maxNumOfPixels) {

        double w = size.getWidth();
        double h = size.getHeight();


        // Smallest factor whose square divides the area under the budget: 4000x3000 with 1,000,000
        // pixels gives ceil(sqrt(12)) = ceil(3.46) = 4.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With both limits at -1, lowerBound is 1 and upperBound is 128, so this returns 1.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    public static Bitmap blurBitmap(Bitmap bitmap) {
        return blurBitmap(bitmap, 8);
    }

    /**
     * Box blur, applied as a horizontal and then a vertical pass.
     *
     * @param r blur radius in pixels
     */
    public static Bitmap blurBitmap(Bitmap bmp, int r) {
        // Number of horizontal-then-vertical pass pairs.
        int TIMES = 1;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int count = width * height;
        int[] pix = new int[count];
        int[] resultPixs = new int[count];
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.getPixels(pix, 0, width, 0, 0, width, height);
        for (int k = 0; k < TIMES; k++) {
            // each pass writes its output transposed, so the second pass blurs the columns
            boxBlurPass(pix, resultPixs, width, height, r);
            // Transposing twice restores row-major order in pix, which is why setPixels reads from
            // pix.
            boxBlurPass(resultPixs, pix, height, width, r);
        }
        result.setPixels(pix, 0, width, 0, 0, width, height);
        return result;
    }

    // blurs each row with a sliding window and stores the rows as columns of the output
    private static void boxBlurPass(int[] in, int[] out, int width, int height, int radius) {
        int lastColumn = width - 1;
        int windowSize = 2 * radius + 1;
        // Each channel sum is at most 255 times windowSize, so 256 times windowSize entries cover
        // every sum, and divide[s] is that sum averaged over the window; radius 8 gives a window
        // of 17 and a table of 4352.
        int tableSize = 256 * windowSize;
        int[] divide = new int[tableSize];
        for (int i = 0; i < tableSize; i++) {
            divide[i] = i / windowSize;
        }
        int inIndex = 0;
        for (int y = 0; y < height; y++) {
            int ta = 0, tr = 0, tg = 0, tb = 0;
            // Indices are clamped so edge pixels repeat to fill the window: with radius 2, x = 0
            // sums p0 three times plus p1 and p2.
            for (int i = -radius; i <= radius; i++) {
                int p = in[clamp(i, 0, lastColumn) + inIndex];
                ta += (p >> 24) & 0xFF;
                tr += (p >> 16) & 0xFF;
                tg += (p >> 8) & 0xFF;
                tb += p & 0xFF;
            }
            int outIndex = y;
            for (int x = 0; x < width; x++) {
                out[outIndex] = (divide[ta] << 24) | (divide[tr] << 16) | (divide[tg] << 8) | divide[tb];
                // Slides the window by adding the pixel entering at x+radius+1 and removing the
                // one leaving at x-radius, both clamped to the row.
                int next = x + radius + 1;
                if (next > lastColumn) {
                    next = lastColumn;
                }
                int prev = x - radius;
                if (prev < 0) {
                    prev = 0;
                }
                int p1 = in[next + inIndex];
                int p2 = in[inIndex + prev];
                ta += ((p1 >> 24) & 0xFF) - ((p2 >> 24) & 0xFF);
                // Masking before subtracting keeps the difference a multiple of 65536, so the
                // arithmetic shift gives the exact signed change; alpha is shifted first because
                // its byte holds the sign bit.
                tr += ((p1 & 0xFF0000) - (p2 & 0xFF0000)) >> 16;
                tg += ((p1 & 0xFF00) - (p2 & 0xFF00)) >> 8;
                tb += (p1 & 0xFF) - (p2 & 0xFF);
                // Output pixel (x, y) is stored at x*height+y, which transposes the image.
                outIndex += height;
            }
            inIndex += width;
        }
    }

    public static Bitmap roundCorners(Bitmap bitmap, int width, int height, float radius) {
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The rounded rectangle acts as a mask: with SRC_IN, only bitmap pixels that land inside
        // it are kept.
        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Taking the larger ratio makes the bitmap cover the whole target; the longer side
        // overflows.
        float scale = Math.max(width / (float)bitmap.getWidth(), height / (float)bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(Math.abs((bitmap.getWidth() * scale - width) / 2), Math.abs((bitmap.getHeight() * scale - height) / 2));
        final Bitmap matrixBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Centering crops the overflow equally on both sides: a 200x100 bitmap in a 100x100 target
        // keeps scale 1 and is drawn at x = -50.
        canvas.drawBitmap(matrixBitmap, (width - matrixBitmap.getWidth()) / 2f, (height - matrixBitmap.getHeight()) / 2f, paint);

        return output;

    }

    public static String getMimeType(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // BitmapFactory leaves this null when the type is unknown or the file cannot be decoded.
        return opts.outMimeType;
    }

    private static int clamp(int x, int min, int max) {
        return (x < min) ? min : (x > max) ? max : x;
    }
}
