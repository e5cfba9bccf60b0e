/*
 * Draws the background scheduled for a timestamp onto the current GL target as a full-screen quad.
 * render asks the timeline for the item covering that time. It then takes a BackgroundTarget for
 * that item from a pool, or from BackgroundTargetSelector, and lets the target draw itself at the
 * stored size. Finally it blends the target's texture onto the target with a pass-through filter.
 * After each attempt the target goes back into the pool, unless its range has ended, in which case
 * it is reset. setSize needs positive dimensions and recreates the filter, so it has to run on a
 * thread with a current GL context.
 */
package com.valravan.videorecording.screen.recorder.media.encoding.timeline.background;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.background.target.BackgroundTarget;
import com.valravan.videorecording.screen.recorder.media.background.target.BackgroundTargetSelector;
import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.gl.filter.FilterBase;
import com.valravan.videorecording.screen.recorder.media.gl.filter.PassThroughRenderer;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class BackgroundRenderer {
    private static final float[] quadVertices = new float[]{
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f
    };
    /**
     * Four corners of three floats each, ordered bottom-left, bottom-right, top-left, top-right;
     * this matches the 12, 3 and 4 passed to draw.
     */
    private static FloatBuffer vertexBuffer = GlBuffers.createFloatBuffer(quadVertices);
    /**
     * V is 1 at the bottom corners and 0 at the top ones. Because this buffer is static,
     * setFlipped on any one renderer changes it for every instance.
     */
    private static final float[] texCoords = new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final FloatBuffer texCoordBuffer = GlBuffers.createFloatBuffer(texCoords);
    private float[] mvpMatrix = new float[16];
    private float[] texMatrix = new float[16];
    private Size size = new Size(0, 0);
    private final TargetPool targetPool = new TargetPool();
    private TimedItemList timeline;
    private FilterBase glRenderer = new PassThroughRenderer();

    public BackgroundRenderer(TimedItemList timeline) {
        this.timeline = timeline;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        // Releases the filter and resets every pooled target, since those targets drew at the old
        // size, then recreates the filter.
        release();
        size.setWidth(width);
        size.setHeight(height);
        glRenderer.create();
    }

    public void setFlipped(boolean isFlipped) {
        GlBuffers.setFlipped(texCoordBuffer, isFlipped);
    }

    private void setRenderer(FilterBase glRenderer) {
        // The old filter is released before the new one is created, and the new one is installed
        // only after create.
        this.glRenderer.release();
        glRenderer.create();
        this.glRenderer = glRenderer;
    }

    // Returns 0 when drawn, -1 for a consumed item, -2 when nothing is scheduled, -3 on failure.
    public int render(long loc) {
        // takeAt also drops timeline items that ended before loc, so a call afterwards with an
        // earlier time may find nothing.
        final TimedItem ti = timeline.takeAt(loc);
        if (ti == null) {
            return -2;
        }
        if (ti.consumed) {
            return -1;
        }

        // Installs a fresh pass-through filter whenever a different filter is in place.
        if (!(this.glRenderer instanceof PassThroughRenderer)) {
            setRenderer(new PassThroughRenderer());
        }

        // A pooled target is removed from the pool here, so it stays out until releaseTarget
        // stores it again or resets it.
        BackgroundTarget bgd = targetPool.acquire(ti);

        if (bgd == null) {
            MediaLog.logError("bgd", "No BackgroundTarget found");
            return -3;
        }

        // On failure the target still goes through releaseTarget, so it is either pooled again or
        // reset, not dropped.
        if (!bgd.draw(size)) {
            MediaLog.logError("bgd", "Background elgSetup failed");
            releaseTarget(loc, ti, bgd);
            return -3;
        }

        final int texId = bgd.getTextureId();
        if (texId <= 0) {
            MediaLog.logError("bgd", "Texture id <= 0");
            releaseTarget(loc, ti, bgd);
            return -3;
        }

        // Standard alpha blending lets a translucent background mix with what is already in the
        // framebuffer. Blending is switched off again afterwards so later draws are not affected.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        glRenderer.draw(bgd.getTextureId(), vertexBuffer, 12, 3, 4, texCoordBuffer, 8,
                mvpMatrix, texMatrix, null, loc);
        GLES20.glDisable(GLES20.GL_BLEND);
        releaseTarget(loc, ti, bgd);
        return 0;
    }

    public void release() {
        glRenderer.release();
        targetPool.releaseAll();
    }

    /**
     * A target whose range has ended by loc is reset; otherwise it is kept in the pool under its
     * item for a later acquire.
     */
    private void releaseTarget(long loc, TimedItem timedItem, BackgroundTarget bgd) {
        if (bgd.isPastEnd(loc)) {
            bgd.reset();
        } else {
            targetPool.store(timedItem, bgd);
        }
    }

    private class TargetPool {
        /**
         * TimedItem does not override equals or hashCode, so items are keyed by identity and each
         * item has at most one pooled target. Every access locks the map.
         */
        private final Map<TimedItem, BackgroundTarget> targetMap = new HashMap<>();

        BackgroundTarget acquire(TimedItem timedItem) {
            synchronized (targetMap) {
                BackgroundTarget bgd = targetMap.remove(timedItem);
                if (bgd == null) {
                    bgd = BackgroundTargetSelector.select(timedItem);
                }
                return bgd;
            }
        }

        void store(TimedItem timedItem, BackgroundTarget bgd) {
            synchronized (targetMap) {
                targetMap.put(timedItem, bgd);
            }
        }

        void releaseAll() {
            synchronized (targetMap) {
                // Every pooled target is reset before the map is cleared; null entries are
                // skipped.
                for (Map.Entry<TimedItem, BackgroundTarget> entry : targetMap.entrySet()) {
                    final BackgroundTarget bgd = entry.getValue();
                    if (bgd != null) {
                        bgd.reset();
                    }
                }
                targetMap.clear();
            }
        }
    }
}
