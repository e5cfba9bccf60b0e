/*
 * Exposes an ImageReader surface, turns frames drawn into it into Bitmaps at a throttled rate and
 * passes them to an ImageFrameListener. Size and callback handler are read when the reader is
 * built, so they must be set before setConsumer, which creates the reader by trying the format
 * codes in turn and hands its surface to the consumer. Each accepted frame is copied from the
 * first image plane, cropped and adjusted for its format. The lock keeps release() from closing
 * the reader while the frame listener is using it.
 */
package com.valravan.videorecording.screen.recorder.main.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;

public class SurfaceImageReader {
    private static final String TAG = "SurfaceImageReader";
    /**
     * Candidate reader formats, tried in order; formatIndex points at the one the current reader
     * uses, and toBitmapConfig maps each to a Bitmap.Config.
     */
    private static int[] imageFormats = new int[]{1, 2, 4, 5};
    private ImageFrameListener callback;
    private Handler callbackHandler;
    private Context context;
    private SurfaceConsumer consumer;
    private int cropTop;
    private int formatIndex = 0;
    private int frameInterval = 100;
    private ImageReader imageReader;
    private int height = -1;
    private final Object lock = new Object();
    /**
     * Time base for throttling: set on the first frame, then advanced by exactly one interval per
     * accepted frame.
     */
    private long lastFrameTime;
    private ImageReader.OnImageAvailableListener onImageListener = new ImageReader.OnImageAvailableListener() {
        public void onImageAvailable(ImageReader imageReader) {
            Logger.info(SurfaceImageReader.TAG, "onImageAvailable");
            // With a 100 ms interval, an image at t=0 sets the base and is dropped, one at t=120
            // is accepted and moves the base to 100, and one at t=150 is dropped. After a long gap
            // the base lags, so several frames in a row are accepted until it catches up.
            if (SurfaceImageReader.this.lastFrameTime == 0) {
                SurfaceImageReader.this.lastFrameTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - SurfaceImageReader.this.lastFrameTime < ((long) SurfaceImageReader.this.frameInterval)) {
                synchronized (SurfaceImageReader.this.lock) {
                    if (SurfaceImageReader.this.imageReader == null) {
                        return;
                    }
                    // A dropped image still has to be acquired and closed, otherwise the reader's
                    // two-image queue fills and no newer frames arrive.
                    Image image = SurfaceImageReader.this.imageReader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                    }
                    return;
                }
            }
            SurfaceImageReader.this.lastFrameTime = SurfaceImageReader.this.lastFrameTime + ((long) SurfaceImageReader.this.frameInterval);
            Bitmap bitmap;
            try {
                synchronized (SurfaceImageReader.this.lock) {
                    bitmap = SurfaceImageReader.this.captureBitmap();
                }
            } catch (OutOfMemoryError e) {
                SurfaceImageReader.this.callback.onOutOfMemory();
                return;
            }
            // bitmap is null when the reader is closed, the format has no config or no image was
            // ready.
            if (SurfaceImageReader.this.callback != null && bitmap != null) {
                Logger.info(SurfaceImageReader.TAG, "onCallback");
                SurfaceImageReader.this.callback.onFrame(bitmap);
            }
        }
    };
    private int width = -1;

    public interface ImageFrameListener {
        void onFrame(Bitmap bitmap);

        void onOutOfMemory();
    }

    public interface SurfaceConsumer {
        void onSurfaceReady(Surface surface);
    }

    public SurfaceImageReader(Context context) {
        this.context = context;
    }

    private void closeReader() {
        if (this.imageReader != null) {
            this.imageReader.close();
            this.imageReader = null;
        }
    }

    public void setFrameInterval(int intervalMs) {
        this.frameInterval = intervalMs;
        this.lastFrameTime = 0;
    }

    public void setSize(int width, int height) {
        // Non-positive or unchanged sizes are ignored; a new size only affects a reader created
        // afterwards.
        if (width > 0 && height > 0 && (width != this.width || height != this.height)) {
            this.width = width;
            this.height = height;
        }
    }

    public void setCallback(ImageFrameListener listener, Handler handler) {
        this.callback = listener;
        this.callbackHandler = handler;
    }

    private static Bitmap.Config toBitmapConfig(int format) {
        switch (format) {
            case 1:
                return Bitmap.Config.ARGB_8888;
            case 2:
                return Bitmap.Config.ARGB_8888;
            case 4:
                return Bitmap.Config.RGB_565;
            case 5:
                return Bitmap.Config.ARGB_8888;
            default:
                return null;
        }
    }

    /**
     * The matrix takes red from blue, green from green and blue from red, and keeps alpha; the
     * bitmap is redrawn onto itself through that filter.
     */
    private static void swapRedBlue(Bitmap bitmap) {
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, p);
        canvas.save();
    }

    private Bitmap captureBitmap() {
        if (this.imageReader != null) {
            long sTime = System.currentTimeMillis();
            if (this.formatIndex >= imageFormats.length) {
                Logger.info(TAG, "mImageFormatIndex is not exist");
                return null;
            }
            int imageFormat = imageFormats[this.formatIndex];
            Bitmap.Config bitmapConfig = toBitmapConfig(imageFormat);
            if (bitmapConfig == null) {
                Logger.info(TAG, "getBitmapConfig return null.");
                return null;
            }
            Image image = this.imageReader.acquireLatestImage();
            if (image != null) {
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                android.media.Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int pixelStride = plane.getPixelStride();
                int rowStride = plane.getRowStride();
                // Despite its name, rowPadding is the unpadded row length in bytes; it differs
                // from rowStride only when rows carry padding.
                int rowPadding = imageWidth * pixelStride;
                // The bitmap is as wide as the stride so copyPixelsFromBuffer consumes padded rows
                // exactly: width 1080, pixelStride 4 and rowStride 4352 give strideWidth 1088, and
                // the 8 extra columns are cut off below.
                int strideWidth = rowStride / pixelStride;
                Bitmap bfr = Bitmap.createBitmap(strideWidth, imageHeight, bitmapConfig);
                bfr.copyPixelsFromBuffer(buffer);
                image.close();
                Bitmap bmp = bfr;
                // A copy is cut whenever there is row padding or a top crop, keeping imageWidth
                // columns and the rows from cropTop down; cropTop must stay below the image height
                // or createBitmap throws.
                if (!(rowPadding == rowStride && this.cropTop <= 0)) {
                    bmp = Bitmap.createBitmap(bfr, 0, this.cropTop, imageWidth, imageHeight - this.cropTop);
                }
                // The stride-wide intermediate is recycled only when a cropped copy replaced it.
                if (!(bmp == bfr || bfr.isRecycled())) {
                    bfr.recycle();
                }
                // Format 2 is marked opaque and format 5 has red and blue swapped; other formats
                // are returned as copied.
                if (imageFormat == 2) {
                    bmp.setHasAlpha(false);
                } else if (imageFormat == 5) {
                    swapRedBlue(bmp);
                }
                Logger.info(TAG, "cost " + (System.currentTimeMillis() - sTime) + "ms");
                return bmp;
            }
        }
        Logger.info(TAG, "image reader is null.");
        return null;
    }

    public void release() {
        synchronized (this.lock) {
            closeReader();
        }
    }

    public void setConsumer(SurfaceConsumer consumer) {
        this.consumer = consumer;
        initReader();
    }

    /**
     * Starts from formatIndex so formats already passed over are not retried; an
     * UnsupportedOperationException moves to the next format, while any other exception, such as a
     * rethrown SecurityException, ends the search. If every format fails, no reader exists and
     * formatIndex is unchanged.
     */
    private void initReader() {
        for (int i = this.formatIndex; i < imageFormats.length; i++) {
            try {
                createReader(imageFormats[i]);
                this.formatIndex = i;
                return;
            } catch (UnsupportedOperationException e) {
                Logger.info(TAG, "UnsupportedOperationException, try next" + e);
            } catch (Exception e) {
                Logger.info(TAG, "Exception, exit" + e);
                return;
            }
        }
    }

    /**
     * Does nothing when a reader already exists. Any failure other than SecurityException,
     * including one thrown by the consumer's onSurfaceReady, closes the reader and surfaces as
     * UnsupportedOperationException so initReader can try the next format.
     */
    private void createReader(int format) {
        if (this.imageReader == null) {
            try {
                int w = this.width;
                int h = this.height;
                if (w <= 0 || h <= 0) {
                    // Without a size from setSize, the reader uses the display's real pixel size.
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getRealMetrics(metrics);
                    w = metrics.widthPixels;
                    h = metrics.heightPixels;
                }
                // The reader holds at most two images, and the listener is posted to the handler
                // given to setCallback.
                this.imageReader = ImageReader.newInstance(w, h, format, 2);
                this.imageReader.setOnImageAvailableListener(this.onImageListener, this.callbackHandler);
                if (this.consumer != null) {
                    this.consumer.onSurfaceReady(this.imageReader.getSurface());
                }
            } catch (SecurityException e) {
                Logger.error(TAG, e.getMessage());
                release();
                throw e;
            } catch (Exception e) {
                Logger.error(TAG, "Invalid image format " + format);
                release();
                throw new UnsupportedOperationException("Invalid image format " + format);
            }
        }
    }

    /**
     * Read on every capture, so a change applies from the next frame.
     */
    public void setCropTop(int top) {
        this.cropTop = top;
    }
}
