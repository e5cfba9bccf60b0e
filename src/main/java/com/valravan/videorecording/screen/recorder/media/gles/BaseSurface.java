package com.valravan.videorecording.screen.recorder.media.gles;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.gl.filter.FilterBase;
import com.valravan.videorecording.screen.recorder.media.gl.filter.IdentityFilter;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A Surface that producers (a virtual display, a decoder, a canvas) draw into, backed by an
 * external texture that is drawn into the current EGL surface. Subclasses hook into the draw:
 * onDrawBackground, render (before the video quad) and drawFrame or onDrawOverlay (after it).
 * Built on the thread that owns the GL context, and used only there.
 */
public class BaseSurface implements SurfaceTexture.OnFrameAvailableListener {

    private static final long NEW_IMAGE_TIMEOUT_MS = 2500;

    // A full-viewport quad as xyz vertices, drawn as two triangles.
    private static final float[] VERTICES = {-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final short[] INDICES = {0, 1, 2, 2, 1, 3};

    private final FloatBuffer vertexBuffer = GlBuffers.createFloatBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = GlBuffers.createFloatBuffer(TEX_COORDS);
    private final ShortBuffer indexBuffer = GlBuffers.createShortBuffer(INDICES);

    private final FilterHost filterHost;
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private volatile boolean stopped;

    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface inputSurface;
    private Muxer eglOwner;

    private final float[] texMatrix = new float[16];
    private final float[] transformMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private int surfaceWidth;
    private int surfaceHeight;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private boolean mirrored;
    private ScaleTypeUtils.ScaleType scaleType;
    private boolean backgroundEnabled;
    private boolean keyFrameRequested;
    private boolean enabled = true;
    private long sourceTimeUs = -1;
    private boolean drawingImage;

    public BaseSurface() {
        this(new IdentityFilter());
    }

    public BaseSurface(FilterBase filter) {
        this(filter, null);
    }

    /**
     * Owns an off-screen EGL context of width x height, current on the calling thread, and draws
     * there; getFrameBitmap reads the result back.
     */
    public BaseSurface(int width, int height) {
        this(new IdentityFilter(), createCurrentPbuffer(width, height));
        setSurfaceSize(width, height);
    }

    private BaseSurface(FilterBase filter, Muxer eglOwner) {
        this.eglOwner = eglOwner;
        filterHost = new FilterHost(filter);
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
        textureId = GlBuffers.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(textureId);
        // The event goes to the main looper: the thread that builds this surface (a processor's
        // handler thread) blocks in awaitFrame and could not take it from its own looper.
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(Looper.getMainLooper()));
        inputSurface = new Surface(surfaceTexture);
        onSurfaceCreated();
    }

    private static Muxer createCurrentPbuffer(int width, int height) {
        Muxer eglInput = new Muxer(width, height);
        eglInput.makeCurrent();
        return eglInput;
    }

    public void onSurfaceCreated() {
    }

    public FilterHost getFilterHost() {
        return filterHost;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public Surface getSurface() {
        return inputSurface;
    }

    /**
     * Output and source of the same size.
     */
    public void setSize(int width, int height) {
        setSurfaceSize(width, height);
        setVideoSize(width, height);
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * The size producers write in, which the texture is allocated at.
     */
    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (width > 0 && height > 0) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    /**
     * Source size and how it is placed in the output, for surfaces that do no layout of their own.
     */
    public void configure(int videoWidth, int videoHeight, ScaleTypeUtils.ScaleType scaleType) {
        setVideoSize(videoWidth, videoHeight);
        this.scaleType = scaleType;
    }

    /**
     * Clockwise turn of the video in degrees.
     */
    public void setRotation(int degree) {
        rotation = degree;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Mirrors the video left to right.
     */
    public void setMirrored(boolean mirror) {
        mirrored = mirror;
    }

    public void setTransformMatrix(float[] matrix, int offset) {
        System.arraycopy(matrix, offset, transformMatrix, 0, 16);
    }

    public void setBackgroundEnabled(boolean enabled) {
        backgroundEnabled = enabled;
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    /**
     * While set, frames are drawn without the captured image, so a suspended recording shows none
     * of the screen.
     */
    public void setKeyFrameRequested(boolean requested) {
        keyFrameRequested = requested;
    }

    /**
     * Whether the video image is drawn at all.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Time the decorations of the next frame are drawn at; -1 draws them at the frame's own time.
     */
    public void setSourceTime(long timeUs) {
        sourceTimeUs = timeUs;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits for a new image from the producer: without limit when timeoutMs is negative, else up
     * to timeoutMs. Returns whether one came; a stop ends the wait.
     */
    public boolean awaitFrame(long timeoutMs) {
        synchronized (frameLock) {
            try {
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (!frameAvailable && !stopped) {
                    if (timeoutMs < 0) {
                        frameLock.wait();
                    } else {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        frameLock.wait(left);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean available = frameAvailable;
            frameAvailable = false;
            return available;
        }
    }

    /**
     * Waits for the next decoded image; a producer that sends none within 2.5 s is an error.
     */
    public void awaitNewImage() {
        if (!awaitFrame(NEW_IMAGE_TIMEOUT_MS)) {
            throw new RuntimeException("frame wait timed out");
        }
    }

    /**
     * Ends waits for images from other threads.
     */
    public void stop() {
        synchronized (frameLock) {
            stopped = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Draws one whole frame: the latest image with background, layout and overlays.
     */
    public void drawImage(long timeUs) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        long drawTimeUs = sourceTimeUs >= 0 ? sourceTimeUs : timeUs;

        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        onDrawBackground(drawTimeUs);
        render(drawTimeUs);
        if (enabled && !keyFrameRequested) {
            Matrix.setIdentityM(mvpMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, transformMatrix, 0, mvpMatrix, 0);
            if (rotation % 360 != 0) {
                Matrix.rotateM(mvpMatrix, 0, -rotation, 0f, 0f, 1f);
            }
            if (mirrored) {
                Matrix.scaleM(mvpMatrix, 0, -1f, 1f, 1f);
            }
            filterHost.draw(textureId, vertexBuffer, 12, 3, 4, texCoordBuffer, 8, mvpMatrix,
                    texMatrix, indexBuffer, drawTimeUs);
        }
        // drawFrame is both the whole-frame call of renderers and the after-video hook of
        // surfaces that override it: inside drawImage it only draws the overlays.
        drawingImage = true;
        try {
            drawFrame(drawTimeUs);
        } finally {
            drawingImage = false;
        }
    }

    public void drawFrame(long timeUs) {
        if (drawingImage) {
            onDrawOverlay(timeUs);
        } else {
            drawImage(timeUs);
        }
    }

    /**
     * Before the video quad, after clearing: sets the video's viewport from configure's scale
     * type, if any.
     */
    public void render(long timeUs) {
        if (scaleType != null && videoWidth > 0 && videoHeight > 0) {
            Rect rect = ScaleTypeUtils.scaleRect(surfaceWidth, surfaceHeight, videoWidth,
                    videoHeight, scaleType);
            GLES20.glViewport(rect.left, surfaceHeight - rect.bottom, rect.width(), rect.height());
        }
    }

    public void onDrawBackground(long timeUs) {
    }

    public void onDrawOverlay(long timeUs) {
    }

    /**
     * The drawn frame as RGBA rows, top row first when flipped (GL reads bottom up).
     */
    public ByteBuffer readPixelBuffer(boolean flip) {
        int rowBytes = surfaceWidth * 4;
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowBytes * surfaceHeight)
                .order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        if (!flip) {
            return pixels;
        }
        ByteBuffer flipped = ByteBuffer.allocateDirect(pixels.capacity())
                .order(ByteOrder.LITTLE_ENDIAN);
        byte[] row = new byte[rowBytes];
        for (int y = surfaceHeight - 1; y >= 0; y--) {
            pixels.position(y * rowBytes);
            pixels.get(row);
            flipped.put(row);
        }
        flipped.rewind();
        return flipped;
    }

    public ByteBuffer readPixels() {
        return readPixelBuffer(true);
    }

    /**
     * Waits for the next image, draws it and reads it back as a bitmap of the surface size.
     */
    public Bitmap getFrameBitmap() {
        awaitNewImage();
        drawImage(surfaceTexture.getTimestamp() / 1000);
        Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(readPixels());
        return bitmap;
    }

    /**
     * Frees what subclasses drew with.
     */
    public void releaseFilters() {
    }

    public void onReleaseResources() {
    }

    /**
     * Frees the texture, the producer surface and the filter; needs the GL context current.
     */
    public void releaseSurface() {
        filterHost.release();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public void release() {
        stop();
        releaseFilters();
        onReleaseResources();
        releaseSurface();
        if (eglOwner != null) {
            eglOwner.release();
            eglOwner = null;
        }
    }
}
