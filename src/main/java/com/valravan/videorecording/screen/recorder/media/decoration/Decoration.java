package com.valravan.videorecording.screen.recorder.media.decoration;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.encoding.CoordinateMapper;
import com.valravan.videorecording.screen.recorder.media.encoding.CoordinateMapper.CoordinatesF;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.util.BooleanThreadLocal;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;

/**
 * Rendering component for decorations like images and text on the screen.
 */
public abstract class Decoration<T> {
    /**
     * Sentinel for "no texture held"; releaseTexture deletes only ids that differ from it.
     */
    private static final int GL_TEXTURE_INVALID = -12345;

    /**
     * Each flag is per thread, so a thread that has not run draw sees every step as pending and
     * its own setupDone as false.
     */
    private final ThreadLocal<Boolean> textureCreated = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> drawn = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> positioned = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> matrixUpdated = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> setupDone = new BooleanThreadLocal();
    protected TimelineItem<T> config;
    private int textureId = GL_TEXTURE_INVALID;
    /**
     * Default quad in GL space, four corners with three floats each; updatePosition replaces it
     * before any positioned draw.
     */
    private float[] vertices = new float[]{
            0.7f, 0.9f, 0.0f,
            0.7f, 0.8f, 0.0f,
            0.9f, 0.8f, 0.0f,
            0.9f, 0.9f, 0.0f};

    private FloatBuffer vertexBuffer;

    private final float[] transformMatrix = new float[16];

    Decoration() {}

    public void setConfig(TimelineItem<T> config) {
        if (config == null || config.src == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }

    /**
     * Set up the texture, position and matrix of this decoration as far as they are not ready yet.
     * You must call {@link #setConfig(TimelineItem)} before calling this method.
     *
     * @param viewport OpenGL viewport.
     * @param coordinateMapper coordinate bounds used to map the config into GL space.
     * @return true if texture, content, position and matrix are all ready.
     */
    public final boolean draw(Size viewport, CoordinatesF coordinateMapper) {
        if (config == null) {
            throw new IllegalArgumentException("You should init DecorationTarget first");
        }
        // An old texture is deleted before a new one is made, so a repeated creation never holds
        // two ids.
        if (needsTexture()) {
            releaseTexture();
            int[] textures = generateTextureId();
            textureId = textures[0];
            // A non-positive id leaves textureCreated false, so the next draw tries to create the
            // texture again.
            if (textureId > 0) {
                markTextureCreated();
            }
        }
        // Content is loaded only once a texture exists; a failed render leaves drawn false so it
        // is retried on the next call.
        if (textureCreated.get() && needsDraw() && render(textureId, viewport)) {
            markDrawn();
        }
        if (needsPositioning()) {
            updatePosition(viewport, coordinateMapper);
            markPositioned();
        }
        if (needsMatrixUpdate()) {
            updateMatrix();
            markMatrixUpdated();
        }
        // setupDone is set even when some step failed, so the getters work but may return an
        // invalid id or a null buffer; check the return value.
        setupDone.set(true);
        return textureCreated.get() && drawn.get() && positioned.get() && matrixUpdated.get();
    }

    /**
     * Load the decoration content into the texture.
     *
     * @param textureId OpenGL texture id.
     * @param viewport OpenGL viewport.
     * @return true if draw success, false otherwise.
     */
    abstract boolean render(int textureId, Size viewport);

    /**
     * Called when texture ready.
     */
    private void markTextureCreated() {
        textureCreated.set(true);
    }

    /**
     * Called when bitmap drawn to texture.
     */
    private void markDrawn() {
        drawn.set(true);
    }

    /**
     * Called when matrix updated.
     */
    private void markMatrixUpdated() {
        matrixUpdated.set(true);
    }

    /**
     * Called when the position ready.
     */
    private void markPositioned() {
        positioned.set(true);
    }

    /**
     * If matrix update is needed.
     *
     * @return true if the matrix has not been updated yet, false otherwise.
     */
    boolean needsMatrixUpdate() {
        return !matrixUpdated.get();
    }

    /**
     * If position set is needed.
     *
     * @return true if the position has not been set yet, false otherwise.
     */
    boolean needsPositioning() {
        return !positioned.get();
    }

    /**
     * If needs create texture to show this decoration.
     *
     * @return true if the texture has not been created yet, false otherwise.
     */
    boolean needsTexture() {
        return !textureCreated.get();
    }

    /**
     * If needs load the content into the texture.
     *
     * @return true if the content has not been drawn yet, false otherwise.
     */
    boolean needsDraw() {
        return !drawn.get();
    }

    /**
     * Generate and get texture id
     *
     * @return generated texture id.
     */
    int[] generateTextureId() {
        return new int[]{GlBuffers.createTexture(GLES20.GL_TEXTURE_2D)};
    }

    /**
     * Check decoration is empty.
     *
     * @return true if it is empty.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Reset the setup state of this decoration and release its texture.
     */
    public void reset() {
        // Position and matrix flags stay set, so after reset only the texture and content are
        // rebuilt.
        setupDone.set(false);
        releaseTexture();
    }

    /**
     * Release the texture in OpenGL.
     */
    private void releaseTexture() {
        textureCreated.set(false);
        drawn.set(false);
        // Deleting is skipped for the sentinel, so releasing twice is harmless.
        if (textureId != GL_TEXTURE_INVALID) {
            int[] textures = new int[]{textureId};
            GLES20.glDeleteTextures(1, textures, 0);
            textureId = GL_TEXTURE_INVALID;
        }
    }

    /**
     * Get the vertex buffer built from {@link #vertices}.
     *
     * @return vertex buffer of the decoration.
     */
    public FloatBuffer getVertexBuffer() {
        checkSetup();
        return vertexBuffer;
    }

    /**
     * Get decoration background textureId, this can be used to bind OpenGL texture.
     *
     * @return loaded texture id.
     */
    public int getTextureId() {
        checkSetup();
        return textureId;
    }

    /**
     * Get the decoration transform matrix.
     *
     * @return matrix of the decoration.
     */
    public float[] getTransformMatrix() {
        checkSetup();
        return transformMatrix;
    }

    /**
     * Throws IllegalStateException if {@link #draw(Size, CoordinatesF)} is not called.
     */
    private void checkSetup() {
        if (config == null) {
            throw new IllegalStateException("You should init DecorationTarget first");
        }
        if (!setupDone.get()) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    private static RectF computeRect(TimelineItem<?> config, Size viewport, CoordinatesF mapper) {
        // Decoration center
        PointF locationGL;
        float width, height;
        // When visible, the config sizes are passed to the mapper as they are; otherwise the
        // viewport size is passed in as well.
        if (config.visible) {
            locationGL = CoordinateMapper.mapPoint(config.centerX, config.centerY, mapper);
            width = CoordinateMapper.spanX(config.width, mapper);
            if (config.height > 0) {
                height = CoordinateMapper.spanY(config.height, mapper);
            } else if (config.aspectRatio > 0) {
                // Aspect ratio is width over height, e.g. width 0.4 with ratio 2 gives height 0.2.
                height = width / config.aspectRatio;
            } else {
                throw new IllegalArgumentException("config.height and config.aspectRatio <= 0");
            }

        } else {
            locationGL = CoordinateMapper.mapPoint(config.centerX, config.centerY, viewport, mapper);
            width = CoordinateMapper.spanX(config.width, viewport.getWidth(), mapper);
            if (config.height > 0) {
                height = CoordinateMapper.spanY(config.height, viewport.getHeight(), mapper);
            } else if (config.aspectRatio > 0) {
                height = width / config.aspectRatio;
            } else {
                throw new IllegalArgumentException("config.height and config.aspectRatio <= 0");
            }
        }
        // Edge order follows the mapper's axis direction, so left/top may lie to the right of or
        // below right/bottom in GL space.
        boolean xInverse = mapper.startX < mapper.endX;
        boolean yInverse = mapper.endY < mapper.startY;
        RectF rect = new RectF();
        rect.left = xInverse ? locationGL.x - width / 2f : locationGL.x + width / 2f;
        rect.top = yInverse ? locationGL.y + height / 2f : locationGL.y - height / 2f;
        rect.right = xInverse ? rect.left + width : rect.left - width;
        rect.bottom = yInverse ? rect.top - height : rect.top + height;
        MediaLog.logInfo("dct", "decoration gl " + rect.toString());
        return rect;
    }

    /**
     * Update vertex buffer by the config and viewport.
     * @param viewport GLES viewport.
     * @param mapper y will inverse if mapper.endY < mapper.startY.
     */
    private void updatePosition(Size viewport, CoordinatesF mapper) {
        RectF rect = computeRect(config, viewport, mapper);
        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;
        // Corner order is top-left, bottom-left, bottom-right, top-right, which updateMatrix
        // depends on.
        vertices = new float[]{
                left, top, 0.0f,
                left, bottom, 0.0f,
                right, bottom, 0.0f,
                right, top, 0.0f};
        vertexBuffer = GlBuffers.createFloatBuffer(vertices);
    }

    /**
     * Update {@link #transformMatrix} to apply rotation.
     */
    private void updateMatrix(){
        Matrix.setIdentityM(transformMatrix, 0);
        if(config.rotation != 0){
            // Midpoint of the first and third corners (top-left and bottom-right) is the quad
            // center, the pivot for rotation.
            float cx = (vertices[0] + vertices[6]) / 2;
            float cy = (vertices[1] + vertices[7]) / 2;
            // Translate, rotate about z, translate back, so rotation happens about the quad center
            // and not the origin.
            Matrix.translateM(transformMatrix, 0, cx, cy, 0);
            Matrix.rotateM(transformMatrix, 0, config.rotation, 0, 0, 1);
            Matrix.translateM(transformMatrix, 0, -cx, -cy, 0);
        }
    }

    /**
     * Check if the decoration should be displayed at the input {@code timeMs} time.
     *
     * @param timeMs time to check against the config range.
     * @return if the decoration should be showed.
     */
    public boolean isVisibleAt(long timeMs) {
        // Without a config every time counts as visible.
        if (config == null) {
            return true;
        }
        return RangeUtils.isAfterEnd(timeMs, config.range);
    }
}
