/*
 * Shows an image from a file scaled to cover the view, lets the user pan with one finger and
 * pinch-zoom with two, and cuts out the part currently on screen as a new bitmap. loadSource runs
 * on a worker thread and hands work off to the UI thread in two waits on surfaceLock. First it
 * waits for onDraw to report the canvas's maximum bitmap size, then it decodes the image and waits
 * for onLayout to build the viewport and fit the image. Touch input changes scale and
 * offsetX/offsetY, and those fields are mirrored into matrix, which onDraw uses to paint the
 * bitmap. getPartBitmap maps the same scale and offsets back into bitmap pixels.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.File;

public class CropPartView extends ViewGroup {
    private final static String TAG = "CropPartView";

    private Bitmap srcBitmap;
    private Matrix matrix = new Matrix();
    /**
     * Current zoom factor; after fitToView it stays between minScale and four times minScale.
     */
    private float scale;

    /**
     * The offsets fitToView chose, kept as the reference for the two-finger edge checks and for
     * getImageDisplayRect.
     */
    private float baseX;
    private float baseY;

    private float deltaX;
    private float deltaY;

    /**
     * Current translation of the image's top-left corner in view pixels; it is zero or negative
     * whenever the scaled image is larger than the view.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Image size at the current scale, used by the pan and zoom clamps.
     */
    private float scaledWidth;
    private float scaledHeight;

    /**
     * Finger distance at the last scale change; the next pinch step scales by span / lastSpan.
     */
    private double lastSpan;
    private float minScale;

    private int srcWidth;
    private int srcHeight;

    private Dimension viewport;
    /**
     * Stays -1 until the first onDraw reads the canvas limits; loadSource blocks until then.
     */
    private int maxBitmapWidth = -1;
    private int maxBitmapHeight = -1;
    /**
     * Guards the bitmap against being drawn while it is recycled, and is the monitor both waits in
     * loadSource sleep on.
     */
    private final Object surfaceLock = new Object();
    /**
     * Touch input is ignored while this is false, that is, while a load is in progress.
     */
    private boolean ready = false;

    /**
     * A value of -1, -1 means no usable previous touch point, so the next move only re-seeds it
     * and does not jump the image.
     */
    private PointF lastTouch = new PointF(-1, -1);

    public CropPartView(Context context) {
        this(context, null);
    }

    public CropPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    private void initState() {
        scale = 1.0f;
        setWillNotDraw(false);
    }

    public void setSrcPath(String path) {
        loadSource(path, -1, -1);
    }

    public void loadSource(String path, int reqWidth, int reqHeight) {
        // Blocks on surfaceLock waits that only the UI thread's onDraw and onLayout can end, so on
        // the main thread it would never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalThreadStateException("setSrcPath couldn't run on main thread!");
        }
        if (!new File(path).exists()) {
            Logger.error(TAG, "invalid file path " + path);
            return;
        }

        ready = false;
        try {
            releaseBitmap();
            // Forces a draw so onDraw can record the canvas's maximum bitmap size.
            postInvalidate();

            // wait until onDraw has reported the canvas's maximum bitmap size
            synchronized (surfaceLock) {
                while (maxBitmapWidth < 0 || maxBitmapHeight < 0) {
                    // The timed wait rechecks the condition every 50 ms even if a notify is
                    // missed.
                    surfaceLock.wait(50);
                }
            }
            int screenHeight = SystemUtils.getScreenHeight(getContext());
            int screenWidth = SystemUtils.getScreenWidth(getContext());
            // Without a requested size the view width is used and the height follows the screen's
            // aspect ratio, e.g. width 1080 on a 1080x2340 screen gives 1080*2340/1080 = 2340.
            if (reqWidth <= 0 || reqHeight <= 0) {
                reqWidth = getWidth();
                reqHeight = reqWidth * screenHeight / screenWidth;
            }

            Logger.info(TAG, "req size (" + reqWidth + "x" + reqHeight + ")");

            srcBitmap = ImageUtils.decodeScaledBitmap(path, reqWidth * reqHeight,
                    maxBitmapWidth, maxBitmapHeight);

            srcWidth = srcBitmap.getWidth();
            srcHeight = srcBitmap.getHeight();

            Logger.info(TAG, "Screen size (" + screenHeight + "x" + screenWidth + ")");
            Logger.info(TAG, "Image size (" + srcWidth + "x" + srcHeight + ")");

            // Clearing the viewport makes the posted layout pass rebuild it and refit the new
            // image.
            viewport = null;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                    invalidate();
                }
            });

            // wait until onLayout has created the viewport
            synchronized (surfaceLock) {
                // The wait also ends if the view leaves its window, because onLayout would then
                // never run.
                while (isAttachedToWindow() && viewport == null)
                    surfaceLock.wait(50);
            }

            if (!isAttachedToWindow()) {
                releaseBitmap();
            }

        } catch (Exception e) {
        }
        ready = true;
    }

    public Bitmap getPartBitmap() {
        // Returns null until an image is loaded and laid out.
        if (srcBitmap == null || viewport == null) {
            return null;
        }

        int bitmapWidth = srcBitmap.getWidth();
        int bitmapHeight = srcBitmap.getHeight();
        // The visible area converted to bitmap pixels, e.g. a 1000x1000 view at scale 2 covers
        // 500x500 source pixels.
        int viewportWidth = (int) (viewport.getWidth() / scale);
        int viewportHeight = (int) (viewport.getHeight() / scale);

        if (viewportWidth == 0 || viewportHeight == 0) {
            return null;
        }

        // Offsets are negative when the image is shifted left or up, so their absolute value
        // divided by scale is where the visible area starts in the bitmap; offsetX -300 at scale 2
        // gives column 150.
        int absOffsetX = (int) Math.abs(offsetX / scale);
        int absOffsetY = (int) Math.abs(offsetY / scale);

        // Clamps the region to the bitmap, first its size and then its start, so getPixels never
        // reads outside it.
        if (viewportHeight > bitmapHeight) {
            viewportHeight = bitmapHeight;
        }
        if (absOffsetY + viewportHeight > bitmapHeight) {
            absOffsetY = bitmapHeight - viewportHeight;
        }
        if (viewportWidth > bitmapWidth) {
            viewportWidth = bitmapWidth;
        }
        if (absOffsetX + viewportWidth > bitmapWidth) {
            absOffsetX = bitmapWidth - viewportWidth;
        }

        int[] pixels = new int[viewportWidth * viewportHeight];
        srcBitmap.getPixels(pixels, 0, viewportWidth, absOffsetX, absOffsetY, viewportWidth, viewportHeight);
        return Bitmap.createBitmap(pixels, 0, viewportWidth, viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);
    }

    public boolean releaseBitmap() {
        // Done under the lock so onDraw cannot draw a bitmap that is being recycled.
        synchronized (surfaceLock) {
            if (srcBitmap != null) {
                srcBitmap.recycle();
                srcBitmap = null;
            }
            // Resets the transform with the bitmap so a later load starts from scale 1 with no
            // offset.
            matrix.reset();
            scale = 1.0f;
            offsetX = 0;
            offsetY = 0;
        }
        return true;
    }

    public Rect getImageDisplayRect() {
        // Gives the image's rectangle at the fit-to-view scale and base offsets, not its current
        // zoomed or panned position.
        if (srcWidth > 0 && srcHeight > 0) {
            return new Rect((int) baseX, (int) baseY,
                    (int) (baseX + srcWidth * minScale),
                    (int) (baseY + srcHeight * minScale)
            );
        }
        return null;
    }

    private void applyTranslation() {
        // Rebuilds the matrix from scratch as scale followed by the accumulated translation, then
        // commits the new offsets.
        matrix.reset();
        float newOffsetX = offsetX + deltaX;
        float newOffsetY = offsetY + deltaY;
        matrix.postScale(scale, scale);
        matrix.postTranslate(newOffsetX, newOffsetY);
        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    /**
     * Argument k is the zoom step ratio. Along an axis where the image is smaller than the view,
     * the image is centred. Otherwise the offset zooms about the pinch midpoint: new = k*offset +
     * mid*(1-k), e.g. offset -100, midpoint 500 and k 1.2 give -120 - 100 = -220.
     */
    private void constrainTranslation(float k) {
        float newOffsetX;
        float newOffsetY;
        matrix.reset();
        matrix.postScale(scale, scale);
        float scaledWidth = srcWidth * scale;
        float scaledHeight = srcHeight * scale;

        if (this.scaledWidth < viewport.getWidth()) {
            newOffsetX = (viewport.getWidth() - scaledWidth) / 2;
        } else {
            newOffsetX = k * offsetX + lastTouch.x * (1 - k);
            // The offset is clamped so the image edges never move inside the view, as a pan allows.
            if (newOffsetX > 0) {
                newOffsetX = 0;
            } else if (viewport.getWidth() - newOffsetX > scaledWidth) {
                newOffsetX = viewport.getWidth() - scaledWidth;
            }
        }

        if (this.scaledHeight < viewport.getHeight()) {
            newOffsetY = (viewport.getHeight() - scaledHeight) / 2;
        } else {
            newOffsetY = k * offsetY + lastTouch.y * (1 - k);
            if (newOffsetY > 0) {
                newOffsetY = 0;
            } else if (viewport.getHeight() - newOffsetY > scaledHeight) {
                newOffsetY = viewport.getHeight() - scaledHeight;
            }
        }

        matrix.postTranslate(newOffsetX, newOffsetY);
        offsetX = newOffsetX;
        offsetY = newOffsetY;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /**
     * Distance between the first two pointers, used as the pinch span.
     */
    private double spacing(MotionEvent event) {
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    private void updateMidpoint(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        lastTouch.x = (x0 + x1) / 2;
        lastTouch.y = (y0 + y1) / 2;
    }

    private void handleTouch(MotionEvent event) {
        boolean updateOnly = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Records the first finger so a one-finger move has a start point.
                if (event.getPointerCount() == 1) {
                    lastTouch.x = event.getX();
                    lastTouch.y = event.getY();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (event.getPointerCount() > 1) {
                    // Sets the span baseline when a second finger lands, so the first pinch step
                    // compares against it.
                    lastSpan = spacing(event);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerCount() > 1) {
                    float centerX = (event.getX(0) + event.getX(1)) / 2;
                    float centerY = (event.getY(0) + event.getY(1)) / 2;

                    // After a finger lifts the touch point is reset, so the midpoint is re-seeded
                    // here before any delta is taken.
                    if (lastTouch.x == -1 && lastTouch.y == -1) {
                        updateMidpoint(event);
                    }

                    deltaX = centerX - lastTouch.x;
                    deltaY = centerY - lastTouch.y;

                    if (offsetX + deltaX > baseX) {
                        deltaX = 0;
                    } else if (viewport.getWidth() - baseX - (offsetX + deltaX) > scaledWidth) {
                        deltaX = 0;
                    }

                    if (offsetY + deltaY > baseY) {
                        deltaY = 0;
                    } else if (viewport.getHeight() - baseY - (offsetY + deltaY) > scaledHeight) {
                        deltaY = 0;
                    }

                    updateMidpoint(event);

                    double span = spacing(event);
                    // Zooms in only while below four times minScale and zooms out only while above
                    // minScale, then clamps: with minScale 0.5 and scale 1.8, a span ratio of 1.25
                    // gives 2.25, clamped to 2.0.
                    if ((span > lastSpan && scale < (minScale * 4)) || (span <= lastSpan && scale > minScale)) {
                        float portion = (float) (span / lastSpan);
                        scale = scale * portion;
                        if (scale > minScale * 4) {
                            scale = minScale * 4;
                        } else if (scale < minScale) {
                            scale = minScale;
                        }
                        updateOnly = true;
                        constrainTranslation(portion);
                    }

                    this.invalidate();

                    // The baseline moves only when the scale changed, so a pinch held at a limit
                    // keeps measuring against the last applied span.
                    if (updateOnly) {
                        lastSpan = span;
                    }

                } else if (lastTouch.x != -1 || lastTouch.y != -1) {
                    float x = event.getX();
                    float y = event.getY();

                    deltaX = x - lastTouch.x;
                    deltaY = y - lastTouch.y;

                    // A step that would pull the image edge inside the view on any side is dropped
                    // for that axis.
                    if (offsetX + deltaX > 0) {
                        deltaX = 0;
                    } else if (viewport.getWidth() - (offsetX + deltaX) > scaledWidth) {
                        deltaX = 0;
                    }

                    if (offsetY + deltaY > 0) {
                        deltaY = 0;
                    } else if (viewport.getHeight() - (offsetY + deltaY) > scaledHeight) {
                        deltaY = 0;
                    }

                    applyTranslation();
                    this.invalidate();

                    lastTouch.x = event.getX();
                    lastTouch.y = event.getY();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Always returns true so the rest of the gesture keeps arriving, even while input is
        // ignored.
        if (!isEnabled() || !ready || viewport == null || srcWidth <= 0 || srcHeight <= 0) {
            return true;
        }

        handleTouch(event);

        // Ending or lifting any pointer resets the touch point, so the next move re-seeds it and
        // does not jump by the gap between fingers.
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.invalidate();
            lastTouch.x = -1;
            lastTouch.y = -1;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas limits are recorded once, on the first draw, and the waiting loader is woken.
        if (maxBitmapWidth < 0 || maxBitmapHeight < 0) {
            maxBitmapWidth = canvas.getMaximumBitmapWidth();
            maxBitmapHeight = canvas.getMaximumBitmapHeight();
            synchronized (surfaceLock) {
                surfaceLock.notifyAll();
            }
        }

        synchronized (surfaceLock) {
            if (srcBitmap != null) {
                canvas.drawBitmap(srcBitmap, matrix, null);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Nothing is laid out until a bitmap's size is known, and there are no children to place.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return;
        }

        // The viewport is rebuilt and the image refitted when it is missing or the bounds changed,
        // and the loader waiting for it is woken.
        if (viewport == null || changed) {
            int width = r - l;
            int height = b - t;
            viewport = new Dimension(width, height);
            fitToView();
            synchronized (surfaceLock) {
                surfaceLock.notifyAll();
            }
        }
    }

    private void fitToView() {
        if (srcWidth <= 0 || srcHeight <= 0 || viewport == null) {
            return;
        }

        int imageWidth = srcWidth;
        int imageHeight = srcHeight;
        int viewportWidth = viewport.getWidth();
        int viewportHeight = viewport.getHeight();

        matrix.reset();
        // The larger of the two ratios makes the image cover the whole view. A 720x1600 image in a
        // 1080x1920 view gets max(1.5, 1.2) = 1.5, becomes 1080x2400 and is centred at offsetY
        // (1920-2400)/2 = -240.
        float scale = Math.max(viewportWidth / (imageWidth * 1.0f), viewportHeight / (imageHeight * 1.0f));
        matrix.postScale(scale, scale);
        float offsetY = (viewportHeight - imageHeight * scale) / 2;
        float offsetX = (viewportWidth - imageWidth * scale) / 2;
        matrix.postTranslate(offsetX, offsetY);

        // The cover scale becomes the zoom floor, and its offsets become the base for the edge
        // checks.
        this.minScale = scale;
        this.scale = scale;

        this.baseX = offsetX;
        this.offsetX = offsetX;
        this.baseY = offsetY;
        this.offsetY = offsetY;

        this.scaledWidth = srcWidth * scale;
        this.scaledHeight = srcHeight * scale;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap when the view leaves its window. A loader that is still waiting also
        // releases what it decoded once it sees the view detached.
        releaseBitmap();
    }
}
