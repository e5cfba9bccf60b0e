/*
 * Takes a single screenshot from a MediaProjection by mirroring the screen into a virtual display
 * backed by an ImageReader, then delivers the frame as a Bitmap through a callback. captureAsync
 * runs on a worker thread. It opens a reader with the current pixel format, waits for the reader's
 * listener to flag a frame, and converts the latest Image. If the reader rejects the format, it
 * moves on to the next entry in pixelFormats. The Bitmap, buffer and file paths all share the same
 * open, acquire and release sequence. The result is posted back on a Handler that resolveHandler
 * chooses.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenCapture {

    /**
     * A width or height of zero or less makes openReader fall back to the default display's real
     * pixel size.
     */
    private int requestedWidth = -1;
    private int requestedHeight = -1;
    /**
     * Read once in the constructor and passed to every virtual display created here.
     */
    private int densityDpi;

    private ImageReader imageReader;
    private Handler handler;
    private VirtualDisplay virtualDisplay;

    private Context context;

    /**
     * Set false just before each new ImageReader is created and set true by imageListener. Guarded
     * by frameLock, so acquire calls can wait for the first frame.
     */
    private boolean frameAvailable = false;
    private final Object frameLock = new Object();

    // Formats tried in turn until the reader accepts one; format 5 has red and blue swapped
    private static int[] pixelFormats = {
            PixelFormat.RGBA_8888,
            PixelFormat.RGBX_8888,
            PixelFormat.RGB_565,
            5
    };
    /**
     * Shared across captures and only ever incremented, when openReader rejects a format. Once a
     * format is accepted, later captures start from it.
     */
    private int formatIndex = 0;

    /**
     * Raw pixels of one captured frame with padding removed. format holds the pixelFormats entry
     * that produced it.
     */
    public static class ImageFrame {
        public int format;
        public int width;
        public int height;
        ByteBuffer buffer;
    }

    public ScreenCapture(Context context) {
        this.context = context;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getRealMetrics(metrics);
        this.densityDpi = metrics.densityDpi;
    }

    /**
     * Every earlier reader, display and handler thread is released first, so at most one set is
     * alive. Any failure other than SecurityException is turned into
     * UnsupportedOperationException, which captureAsync treats as a signal to try the next format.
     * SecurityException is rethrown unchanged.
     */
    private synchronized void openReader(int format, MediaProjection projection) {
        try {
            release();
            int width = this.requestedWidth;
            int height = this.requestedHeight;
            if (width <= 0 || height <= 0) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE));
                Display defaultDisplay = wm.getDefaultDisplay();
                defaultDisplay.getRealMetrics(metrics);
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            // Each reader gets its own looper thread for onImageAvailable callbacks. release()
            // quits that looper again.
            HandlerThread handlerThread = new HandlerThread("image reader");
            handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());
            frameAvailable = false;
            // maxImages is 2. acquireLatestImage then drops older frames, and at most two can be
            // held.
            this.imageReader = ImageReader.newInstance(width, height, format, 2);
            this.imageReader.setOnImageAvailableListener(imageListener, this.handler);
            if (projection != null) {
                if (this.virtualDisplay != null) {
                    this.virtualDisplay.release();
                }
                this.virtualDisplay = projection.createVirtualDisplay("AppScreenShot", width, height, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
            }
        } catch (SecurityException e) {
            MediaLog.logError("dsst", e.getMessage());
            release();
            throw e;
        } catch (Exception e) {
            MediaLog.logError("dsst", "Invalid image format " + format);
            release();
            throw new UnsupportedOperationException("Invalid image format " + format);
        }
    }

    private synchronized void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    public synchronized void captureBitmap(MediaProjection projection, ResultCallback<Bitmap> resultCallback) {
        captureBitmapOn(projection, resultCallback, null);
    }

    /**
     * A null handler means the result arrives on the calling thread's looper, or on the main
     * looper when the caller has none.
     */
    public synchronized void captureBitmapOn(MediaProjection projection, ResultCallback<Bitmap> resultCallback,
                                             Handler handler) {
        captureAsync(OutputType.BITMAP, null, projection, resultCallback, handler);
    }

    private enum OutputType {BITMAP, BUFFER, FILE}

    /**
     * A null projection posts a null result right away without starting a thread. Otherwise the
     * worker sleeps 300 ms, then loops over formats from formatIndex. A rejected format releases
     * resources and advances the index. Any other exception, including a rethrown
     * SecurityException, ends the loop with whatever result was set. If every format is rejected,
     * the result stays null.
     */
    private synchronized <E> void captureAsync(final OutputType type, final String path, final MediaProjection projection,
                                               final ResultCallback<E> callback, Handler target) {
        final Handler targetHandler = resolveHandler(target);
        if (projection == null) {
            dispatch(targetHandler, callback, null);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    E result = null;
                    while (formatIndex < pixelFormats.length) {
                        try {
                            openReader(pixelFormats[formatIndex], projection);
                            if (type == OutputType.BITMAP) {
                                result = (E) acquireBitmap();
                            } else if (type == OutputType.BUFFER) {
                                result = (E) acquireBuffer();
                            } else if (type == OutputType.FILE) {
                                result = (E) saveToFile(path);
                            }
                            break;
                        } catch (UnsupportedOperationException e) {
                            release();
                            formatIndex++;
                        } catch (Exception e) {
                            break;
                        } finally {
                            // Runs after every attempt, successful or not, so the virtual display
                            // and reader never outlive one capture.
                            release();
                        }
                    }
                    dispatch(targetHandler, callback, result);
                }
            }).start();
        }
    }

    public interface ResultCallback<T> {
        public void onResult(T t);
    }

    /**
     * Nothing is posted when the callback is null. The callback always runs on the handler's
     * thread, never on the worker.
     */
    private static <E> void dispatch(Handler handler, final ResultCallback<E> callback, final E result) {
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    private static Handler resolveHandler(Handler handler) {
        if (handler != null) {
            return handler;
        }
        Looper looper = Looper.myLooper();
        if (looper != null) {
            return new Handler(looper);
        }
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Maps a pixelFormats entry to the Bitmap config whose byte layout matches. Both 4-byte
     * formats and format 5 use ARGB_8888, and RGB_565 uses RGB_565. Any other value gives null,
     * which makes acquireBitmap return null.
     */
    private static Bitmap.Config toBitmapConfig(int imageFormat) {
        switch (imageFormat) {
            case PixelFormat.RGBA_8888:
                return Bitmap.Config.ARGB_8888;
            case PixelFormat.RGBX_8888:
                return Bitmap.Config.ARGB_8888;
            case PixelFormat.RGB_565:
                return Bitmap.Config.RGB_565;
            case 5:
                return Bitmap.Config.ARGB_8888;
            default:
                return null;
        }
    }

    /**
     * The matrix rows set the new red from blue and the new blue from red, and keep green and
     * alpha. The bitmap is drawn onto itself through that filter, which swaps the two channels in
     * place.
     */
    private static void swapRedBlue(Bitmap bitmap) {
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0});
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.save();
    }

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }
    };

    /**
     * Waits at most once, for up to 200 ms, for the first frame and returns null if none arrived.
     * It then copies plane 0 into a Bitmap using the config of the current format.
     */
    private synchronized Bitmap acquireBitmap() {
        if (this.imageReader == null) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        synchronized (frameLock) {
            if (!frameAvailable) {
                try {
                    frameLock.wait(200);
                } catch (InterruptedException e) {
                }
                if (!frameAvailable) {
                    return null;
                }
            }
        }
        if (this.formatIndex >= pixelFormats.length) {
            return null;
        }
        int imageFormat = pixelFormats[this.formatIndex];
        Bitmap.Config bitmapConfig = toBitmapConfig(imageFormat);
        if (bitmapConfig == null) {
            return null;
        }
        Image image = this.imageReader.acquireLatestImage();
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // The padding is the extra bytes at the end of each row. For example, width 1080,
            // pixelStride 4 and rowStride 4352 give 4352 − 4320 = 32 bytes of padding.
            int rowPadding = rowStride - pixelStride * width;
            // The bitmap is first made rowStride / pixelStride pixels wide, 1088 in that example,
            // so copyPixelsFromBuffer consumes the padded rows exactly. It is then cropped to the
            // real width, 1080.
            Bitmap bitmap = Bitmap.createBitmap(rowStride / pixelStride, height, bitmapConfig);
            bitmap.copyPixelsFromBuffer(buffer);
            if (rowPadding != 0) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            }
            // RGBX has no meaningful alpha channel, so the bitmap is marked opaque.
            if (imageFormat == PixelFormat.RGBX_8888) {
                bitmap.setHasAlpha(false);
            } else if (imageFormat == 5) {
                swapRedBlue(bitmap);
            }
            image.close();
            MediaLog.logInfo("dsst", "cost " + (System.currentTimeMillis() - startTime) + "ms");
            return bitmap;
        }
        return null;
    }

    /**
     * Uses the same wait and format checks as acquireBitmap, but returns the raw plane 0 bytes.
     * When rows carry no padding, the plane's own buffer is returned as is.
     */
    private synchronized ImageFrame acquireBuffer() {
        if (this.imageReader == null) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        synchronized (frameLock) {
            if (!frameAvailable) {
                try {
                    frameLock.wait(200);
                } catch (InterruptedException e) {
                }
                if (!frameAvailable) {
                    return null;
                }
            }
        }
        if (this.formatIndex >= pixelFormats.length) {
            return null;
        }
        Image image = this.imageReader.acquireLatestImage();
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            int rowPadding = rowStride - pixelStride * width;
            if (rowPadding != 0) {
                // Copy row by row to drop the padding at the end of each row
                byte[] origin = new byte[buffer.capacity()];
                buffer.get(origin);
                // The packed size is width × height × pixelStride. Each row copies only width ×
                // pixelStride bytes, starting at i × rowStride in the padded source.
                buffer = ByteBuffer.allocate(width * height * pixelStride);
                for (int i = 0; i < height; ++i) {
                    buffer.put(origin, i * rowStride, width * pixelStride);
                }
                // Sets position back to 0 and the limit to capacity, so readers of the frame start
                // at the first pixel.
                buffer.clear();
            }

            ImageFrame imageFrame = new ImageFrame();
            imageFrame.format = pixelFormats[this.formatIndex];
            imageFrame.width = width;
            imageFrame.height = height;
            imageFrame.buffer = buffer;
            image.close();
            MediaLog.logInfo("dsst", "cost " + (System.currentTimeMillis() - startTime) + "ms");
            return imageFrame;
        }
        return null;
    }

    /**
     * Returns null for an empty path, when no bitmap was captured, or on a write IOException.
     * Otherwise it returns the same path.
     */
    private synchronized String saveToFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        Bitmap bitmap = acquireBitmap();
        if (bitmap != null) {
            try {
                // Only a ".png" suffix selects PNG. Every other name, whatever its extension, is
                // written as JPEG at quality 100.
                Bitmap.CompressFormat format = filePath.endsWith(".png") ?
                        Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                FileOutputStream outputStream = new FileOutputStream(filePath);
                bitmap.compress(format, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                FileUtils.scanFile(filePath);
                return filePath;
            } catch (IOException e) {
                MediaLog.logError("dsst", "failed to write image content");
            }
        }
        return null;
    }

    /**
     * Releases in a fixed order: the display first, then the reader whose surface it writes to,
     * then the handler looper. quitSafely lets any callbacks already queued finish. The method is
     * safe to call repeatedly because each field is nulled after release.
     */
    public synchronized void release() {
        releaseVirtualDisplay();
        if (this.imageReader != null) {
            this.imageReader.close();
            this.imageReader = null;
        }
        if (this.handler != null) {
            this.handler.getLooper().quitSafely();
            handler = null;
        }
    }
}
