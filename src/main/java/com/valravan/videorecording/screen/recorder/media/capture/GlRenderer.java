/*
 * Renders captured screen frames on top of BaseSurface. It supplies the background and overlay
 * draw hooks and picks the mirror or identity filter. CaptureTask's rotation values become a
 * pending Rotation, which is turned into a transform matrix only when it changes, at the start of
 * each background draw. Replacing a timeline source releases the old helper before building a new
 * one, and onReleaseResources releases all of them.
 */
package com.valravan.videorecording.screen.recorder.media.capture;

import android.opengl.Matrix;

import com.valravan.videorecording.screen.recorder.media.gles.BaseSurface;
import com.valravan.videorecording.screen.recorder.media.gles.FilterHost;
import com.valravan.videorecording.screen.recorder.media.gl.filter.FilterBase;
import com.valravan.videorecording.screen.recorder.media.gl.filter.IdentityFilter;
import com.valravan.videorecording.screen.recorder.media.gl.filter.MirrorFilter;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItemList;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.background.BackgroundRenderer;
import com.valravan.videorecording.screen.recorder.media.overlay.DecorationDrawer;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;

class GlRenderer extends BaseSurface {

    public enum Rotation {
        NOROTATE, LANDSCAPE, VERTICAL, UPSIDEDOWN_LANDSCAPE, UPSIDEDOWN_VERTICAL
    }

    private int width, height;
    private DecorationDrawer glFrameSource;
    private BackgroundRenderer glBackgroundSource;

    private float stretchRatio = 1f;    //画面宽高互换的拉伸比例

    private Rotation pendingRotation = Rotation.NOROTATE;
    private Rotation appliedRotation = Rotation.NOROTATE;

    private final float[] transformMatrix = new float[16];

    GlRenderer(int width, int height) {
        super(new IdentityFilter());
        this.width = width;
        this.height = height;
        setSize(width, height);

        int max = Math.max(width, height);
        int min = Math.min(width, height);
        // The ratio is the squared long side over the squared short side; for example, 1080x1920
        // gives 3686400/1166400 ≈ 3.16. It is applied along one axis after a quarter turn.
        stretchRatio = max * max / (min * min * 1f);
        setBackgroundEnabled(true);
    }

    public void setFrameSource(TimelineIndex frameSourceList) {
        if (glFrameSource != null) {
            glFrameSource.release();
            glFrameSource = null;
        }
        if (frameSourceList != null) {
            glFrameSource = new DecorationDrawer(frameSourceList);
            glFrameSource.setSize(width, height);
        }
    }

    public void setBackgroundSource(TimedItemList timedItemList) {
        if (glBackgroundSource != null) {
            glBackgroundSource.release();
            glBackgroundSource = null;
        }
        if (timedItemList != null) {
            glBackgroundSource = new BackgroundRenderer(timedItemList);
            glBackgroundSource.setSize(width, height);
        }
    }

    /**
     * Keeps the current filter when it already matches the request and creates a new one
     * otherwise. Enabled means MirrorFilter; disabled keeps any non-mirror filter and falls back
     * to IdentityFilter. Nothing happens when there is no filter host.
     */
    public void setFilterEnabled(boolean enabled) {
        FilterHost host = getFilterHost();
        if (host != null) {
            FilterBase filter = host.getFilter();
            if (enabled) {
                if (filter == null || !(filter instanceof MirrorFilter)) {
                    filter = new MirrorFilter();
                }
            } else {
                if (filter == null || (filter instanceof MirrorFilter)) {
                    filter = new IdentityFilter();
                }
            }
            host.setFilter(filter);
        }
    }

    /**
     * Only a change against the surface's own shape rotates. A wide surface becomes VERTICAL for
     * value 1, a tall one becomes LANDSCAPE for value 2, and square surfaces or other values stay
     * NOROTATE. The matrix itself is built later in updateTransform.
     */
    public void setRotation(int rotation) {
        if (this.width > this.height) {
            if (rotation == 1) {
                // portrait
                this.pendingRotation = Rotation.VERTICAL;
            } else {
                this.pendingRotation = Rotation.NOROTATE;
            }
        } else if (this.width < this.height) {
            if (rotation == 2) {
                // landscape
                this.pendingRotation = Rotation.LANDSCAPE;
            } else {
                this.pendingRotation = Rotation.NOROTATE;
            }
        } else {
            this.pendingRotation = Rotation.NOROTATE;
        }
    }

    /**
     * Rebuilds the matrix only when the pending rotation differs from the applied one, so passing
     * the same rotation every frame costs nothing. VERTICAL turns 90° about z and stretches x by
     * stretchRatio, LANDSCAPE turns -90° and stretches y, and NOROTATE leaves the identity.
     */
    public void updateTransform() {
        if (appliedRotation != pendingRotation) {
            // update transform
            appliedRotation = pendingRotation;
            Matrix.setIdentityM(transformMatrix, 0);
            switch (appliedRotation) {
                case VERTICAL:
                    Matrix.rotateM(transformMatrix, 0, 90, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, stretchRatio, 1f, 1f);
                    break;
                case UPSIDEDOWN_VERTICAL:
                    Matrix.rotateM(transformMatrix, 0, 90, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, stretchRatio, 1f, 1f);
                    break;
                case LANDSCAPE:
                    Matrix.rotateM(transformMatrix, 0, -90, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, 1f, stretchRatio, 1f);
                    break;
                case UPSIDEDOWN_LANDSCAPE:
                    Matrix.rotateM(transformMatrix, 0, -180, 0f, 0f, 1f);
                    break;
            }

            setTransformMatrix(transformMatrix, 0);
        }
    }

    @Override
    public void onDrawBackground(long timeNs) {
        // Applies any pending rotation here, so it takes effect from this draw onward.
        updateTransform();
        if (isBackgroundEnabled()) {
            if (glBackgroundSource != null) {
                glBackgroundSource.render(0);
            }
        }
    }

    @Override
    public void onDrawOverlay(long timeNs) {
        if (glFrameSource != null) {
            glFrameSource.draw(timeNs);
        }
    }

    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
    }

    @Override
    public void onReleaseResources() {
        // The sources are nulled after release so the setters above will not release them again.
        if (glFrameSource != null) {
            glFrameSource.release();
            glFrameSource = null;
        }
        if (glBackgroundSource != null) {
            glBackgroundSource.release();
            glBackgroundSource = null;
        }
    }
}
