/*
 * Reads image dimensions without decoding pixels, loads reduced bitmaps turned upright according
 * to their EXIF orientation, and scales or mirrors bitmaps with Matrix transforms. Size queries
 * use inJustDecodeBounds, so only outWidth and outHeight are filled. loadScaledBitmap picks a
 * power-of-two or multiple-of-eight inSampleSize from a pixel budget and then decodes and rotates.
 * It resizes once more only if the requested box still needs it.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.valravan.videorecording.screen.recorder.media.MediaInitializer;

import java.io.IOException;

public class BitmapUtil {
    public static Size getImageSize(String filePath) {
        // Reports the stored dimensions and ignores EXIF rotation.
        return getImageSizeWithRotation(filePath, true);
    }

    public static Size getImageSizeWithRotation(String filePath, boolean bSkipRotation) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inJustDecodeBounds = true;
        // With bounds-only decoding, a file that cannot be decoded leaves outWidth and outHeight
        // at -1, and that pair is returned as the size.
        BitmapFactory.decodeFile(filePath, options);

        Size retSize = new Size(options.outWidth, options.outHeight);
        if (!bSkipRotation) {
            int rotate = BitmapUtil.getExifRotation(filePath);
            // Only quarter turns swap the sides: a 4000x3000 file tagged 90 degrees reports
            // 3000x4000.
            if (rotate == 90 || rotate == 270) {
                retSize.setWidth(options.outHeight);
                retSize.setHeight(options.outWidth);
            }
        }

        return retSize;
    }

    public static Size getResourceImageSize(int resId) {

        Resources res = MediaInitializer.getAppContext().getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        return new Size(options.outWidth, options.outHeight);
    }

    public static Bitmap loadBitmap(String filePath, int pixel) {
        // Passing -1 for both sides turns off the final resize, so only the pixel budget limits
        // the result.
        return loadScaledBitmap(filePath, pixel, -1, -1);
    }

    public static Bitmap loadScaledBitmap(String filePath, int pixel, int downWidth, int downHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Size size = getImageSize(filePath);
        int rotate = BitmapUtil.getExifRotation(filePath);
        // Sides are swapped for quarter turns so the box checks below compare against the upright
        // image.
        if (rotate == 90 || rotate == 270) {
            int temp = size.getWidth();
            size.setWidth(size.getHeight());
            size.setHeight(temp);
        }

        // With no side limit only the pixel budget counts. Example: a 4000x3000 image with pixel
        // 1000000 gives ceil(sqrt(12)) = 4, already a power of two, so decoding yields 1000x750.
        options.inSampleSize = calculateSampleSize(size, -1, pixel);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }

        // Rotation runs after decoding, so the bitmap comes out upright; 180 degrees rotates
        // without swapping sides.
        if (rotate == 90 || rotate == 180 || rotate == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }

        if (downWidth > 0 || downHeight > 0) {
            // A missing box side falls back to the full image side, so only the other side
            // constrains.
            if (downWidth <= 0) {
                downWidth = size.getWidth();
            }

            if (downHeight <= 0) {
                downHeight = size.getHeight();
            }

            // maxScale is how many times the upright image exceeds the box on its tighter side.
            // The resize runs only if that ceiling is above 1 and above the sample size already
            // applied. Example: 4000x3000 decoded at 4 to 1000x750 with a 500x500 box gives a
            // ceiling of 8; the scale is min(0.5, 0.667) = 0.5, giving 500x375.
            double sizeOfOriginImage = size.getWidth() / (double) downWidth;
            double sizeOfHeight = size.getHeight() / (double) downHeight;

            double maxScale = Math.max(sizeOfOriginImage, sizeOfHeight);
            float realScale = (float) Math.ceil(maxScale);

            if (realScale > 1.0F && realScale > options.inSampleSize) {
                float scaleSize = Math.min((float) downWidth / bitmap.getWidth(), (float) downHeight / bitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.postScale(scaleSize, scaleSize);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
        }

        return bitmap;
    }

    /**
     * Rounds the raw factor up to a power of two when it is 8 or less, and otherwise to a multiple
     * of 8: 3 becomes 4, 5 becomes 8 and 10 becomes 16. A raw value below 1 gives 1.
     */
    public static int calculateSampleSize(Size size, int minSideLenth, int maxNumOfPixels) {
        int initialSize = BitmapUtil.computeSampleSize(size, minSideLenth, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            for (roundedSize = 1; roundedSize < initialSize; roundedSize <<= 1) {
                ;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeSampleSize(Size size, int minSideLength, int maxNumOfPixels) {
        double w = size.getWidth();
        double h = size.getHeight();
        // lowerBound is the smallest factor that brings w*h/factor² within the pixel budget, or 1
        // with no budget.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt( w * h / maxNumOfPixels));

        // upperBound is the largest factor that keeps both sides at least minSideLength; 128
        // applies when there is no side limit.
        int upperBound = 128;
        if (minSideLength != -1) {
            upperBound = (int) Math.min(Math.floor(w / minSideLength),
                    Math.floor(h / minSideLength));
        }

        // When the two limits conflict, the pixel budget wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    private static int getExifRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // We only recognize a subset of orientation tag values
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file also gives 0, so callers treat the image as upright.
            return 0;
        }
    }

    public static Bitmap scaleBitmap(Bitmap source, float scale) {
        // Each side is truncated toward zero, so 101x51 at scale 0.5 becomes 50x25.
        int newW = (int) (source.getWidth() * scale);
        int newH = (int) (source.getHeight() * scale);
        return Bitmap.createScaledBitmap(source, newW, newH, true);
    }

    public static Bitmap flipBitmap(Bitmap source, boolean isDirectionVertical) {
        if (source == null) {
            return null;
        }

        // The vertical matrix negates y and the horizontal one negates x. createBitmap shifts the
        // mirrored result back to positive coordinates, so the output keeps the source's size.
        float[] flip = isDirectionVertical ? new float[]{
                1,0,0,
                0,-1,0,
                0,0,1
        } : new float[] {
                -1,0,0,
                0,1,0,
                0,0,1
        };
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setValues(flip);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
