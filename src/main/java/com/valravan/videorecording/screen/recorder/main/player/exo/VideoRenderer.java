/*
 * Draws decoded video frames from a SurfaceTexture onto a GLSurfaceView through a FilterHost,
 * placed according to rotation, an optional crop region and the scale mode. On each GL surface
 * creation it makes a fresh drawer and SurfaceTexture and hands the callback a new Surface to
 * decode into. onDrawFrame then latches the newest frame and draws it. computeViewport turns the
 * video size, surface size, rotation and crop region into a viewport rectangle and an optional
 * scissor rectangle, both in top-left based surface pixels.
 */
package com.valravan.videorecording.screen.recorder.main.player.exo;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.valravan.videorecording.screen.recorder.media.gles.FilterHost;
import com.valravan.videorecording.screen.recorder.media.util.ScaleTypeUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// A helper for GLES and video rendering.
class VideoRenderer implements SurfaceTexture.OnFrameAvailableListener,
    GLSurfaceView.Renderer {

    private FilterHost drawer;
    private SurfaceTexture surfaceTexture;
    /**
     * Sizes stay at -1 until they are known, and computeViewport does nothing while any of them is
     * not positive.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private Rect viewport = new Rect();
    private int rotation = 0;
    /**
     * cropRegion is in pixels of the rotated video frame, because computeViewport scales its
     * offsets against rotatedWidth and rotatedHeight. cropRect is where it lands on the surface,
     * or null when there is no cropping.
     */
    private RectF cropRegion;
    private Rect cropRect;
    private ScaleTypeUtils.ScaleType scaleMode = ScaleTypeUtils.ScaleType.FIT_XY;
    private RendererCallback listener;

    VideoRenderer(RendererCallback l) {
        this.listener = l;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) return;
        surfaceTexture.updateTexImage();
        // Rects here use a top-left origin while GL uses bottom-left, so y is surfaceHeight - top
        // - height. With a surfaceHeight of 1920, a top of 420 and a height of 1080, y is 420.
        GLES20.glViewport(viewport.left, surfaceHeight - viewport.top - viewport.height(), viewport.width(), viewport.height());
        if (cropRect != null) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(cropRect.left, surfaceHeight - cropRect.top - cropRect.height(), cropRect.width(), cropRect.height());
        }
        try {
            drawer.draw(surfaceTexture);
        } catch (Exception e) {
            // drawing failures are ignored
        }
        // The scissor test and the full-surface viewport are restored after every draw, even when
        // the draw throws.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.info("GLVideoRender", "onSurfaceChanged " + width + " " + height);
        surfaceWidth = width;
        surfaceHeight = height;
        computeViewport();
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.info("GLVideoRender", "onSurfaceCreated");
        // This runs again whenever a new GL context is made, so the drawer and texture are rebuilt
        // and the current rotation is applied again to the new drawer.
        drawer = new FilterHost();
        drawer.setup();
        if (rotation != 0) {
            drawer.rotate(rotation);
        }
        // The old SurfaceTexture belongs to the previous texture, so it is released before a new
        // one is bound to drawer.getTextureId().
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(drawer.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        if (listener != null){
            listener.onSurfaceAvailable(new Surface(surfaceTexture));
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (listener != null){
            // Every new frame is reported, so the view can ask for a redraw.
            listener.onFrameAvailable();
        }
    }

    /**
     * The size of the video
     */
    public void setVideoDimensions(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        computeViewport();
    }

    /**
     * calculate viewport by the rotation, cropping and scale type
     */
    private void computeViewport() {
        if (videoWidth <= 0 || videoHeight <= 0) return;
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return;

        // 90 and 270 swap the sides, so a 1920x1080 video at 90 degrees is laid out as 1080x1920.
        boolean needRotate = (rotation / 90) % 2 != 0;
        int rotatedWidth = needRotate ? videoHeight : videoWidth;
        int rotatedHeight = needRotate ? videoWidth : videoHeight;
        if (cropRegion != null && cropRegion.width() > 0 && cropRegion.height() > 0) {
            // Suppose cropRegion is (100,0,500,400), a 400x400 area, and scaleRect returns
            // (0,0,800,800). Both scales are then 2, viewport.left is 0 - 100*2 = -200 and its
            // width is rotatedWidth*2. The crop area thus falls exactly on cropRect, and the
            // scissor cuts off the rest.
            cropRect = ScaleTypeUtils.scaleRect(surfaceWidth, surfaceHeight, (int) cropRegion.width(), (int) cropRegion.height(), scaleMode);
            Logger.info("GLVideoRender", "video crop rect:" + cropRect.toString());
            float scaleWidth = cropRect.width() * 1.0f / cropRegion.width();
            float scaleHeight = cropRect.height() * 1.0f / cropRegion.height();
            viewport.left = (int) (cropRect.left - cropRegion.left * scaleWidth);
            viewport.right = (int) (viewport.left + rotatedWidth * scaleWidth);
            viewport.top = (int) (cropRect.top - cropRegion.top * scaleHeight);
            viewport.bottom = (int) (viewport.top + rotatedHeight * scaleHeight);
        } else {
            cropRect = null;
            // Without a usable crop region, the whole rotated frame is fitted to the surface and
            // the scissor test is not enabled.
            viewport = ScaleTypeUtils.scaleRect(surfaceWidth, surfaceHeight, rotatedWidth, rotatedHeight, scaleMode);
        }
    }

    /**
     * Set the rotation of the video
     * @param angle a value that is one of [0, 90, 180, 270]
     */
    public void setRotation(int angle) {
        if (angle != 0 && angle != 90 && angle != 180 && angle != 270) {
            throw new IllegalArgumentException("Unsupported angle: "+angle);
        }
        // Before onSurfaceCreated there is no drawer, and the call returns without recording the
        // angle. drawer.rotate takes the difference: going from 90 to 270 rotates by 180, and from
        // 270 to 0 by -270.
        if (drawer == null || angle == rotation) return;
        int diff = angle - rotation;
        drawer.rotate(diff);
        rotation = angle;
        computeViewport();
        // Calling onFrameAvailable directly asks the view for a redraw without waiting for the
        // next decoded frame.
        onFrameAvailable(surfaceTexture);
    }

    /**
     * Set the crop region of the video
     * @param region a value that contains the region
     */
    public void setCropRegion(RectF region) {
        // A null region clears cropping; an equal region, or null twice in a row, returns without
        // recomputing.
        if ((region == null && cropRegion == null)
                || (region != null && region.equals(cropRegion))) {
            return;
        }
        cropRegion = region;
        computeViewport();
        onFrameAvailable(surfaceTexture);
    }

    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (drawer != null) {
            drawer.release();
        }
    }

    /**
     * onSurfaceAvailable fires with a new Surface on every GL surface creation. onFrameAvailable
     * fires for each frame and after rotation or crop changes.
     */
    public interface RendererCallback {

        void onSurfaceAvailable(Surface surface);

        void onFrameAvailable();
    }
}
