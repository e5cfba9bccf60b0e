/*
 * Draws timed overlay decorations as textured quads, blended over whatever is already on the
 * current GL surface. draw asks the TimelineIndex for the items active at a time. Each item gets a
 * Decoration from a per-item cache, created on demand, which renders its own texture and supplies
 * vertices and a transform. These are then drawn with one shared shader and a projection built
 * from the canvas aspect ratio. setSize must run before any item is drawn, since it builds the
 * program and projection; release deletes the program and resets cached decorations.
 */
package com.valravan.videorecording.screen.recorder.media.overlay;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.encoding.CoordinateMapper;
import com.valravan.videorecording.screen.recorder.media.timeline.TimelineIndex;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.decoration.Decoration;
import com.valravan.videorecording.screen.recorder.media.decoration.DecorationFactory;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecorationDrawer {
    private static final String TAG = "dder";

    /**
     * -1 marks "no program yet"; drawItem refuses to draw while it holds this value, and release
     * puts it back.
     */
    private int program = -1;
    private int positionHandle;
    private int texCoordHandle;
    private int samplerHandle;
    private int mvpHandle;

    /**
     * Receives the program that was bound before each item is drawn, so restoreProgram can hand
     * the GL state back to the surrounding renderer.
     */
    private IntBuffer previousProgram = IntBuffer.allocate(1);

    private TimelineIndex timeline;
    private Size canvasSize = new Size(0, 0);
    /**
     * Only startX/endX are rewritten by updateProjection to match the aspect ratio; the vertical
     * span stays -1..1. It is passed to each Decoration so it can lay out in the same space.
     */
    private CoordinateMapper.CoordinatesF frustum = new CoordinateMapper.CoordinatesF(-1f, 1f, -1f, 1f);

    /**
     * One texture corner per quad vertex, in the same vertex order the decoration's vertex buffer
     * is expected to use.
     */
    private float texCoords[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
    };
    private final FloatBuffer texCoordBuffer = GlBuffers.createFloatBuffer(texCoords);

    /**
     * Two triangles, 0-1-2 and 2-3-0, covering the four-vertex quad.
     */
    private short[] drawOrder = {0, 1, 2, 2, 3, 0};
    private final ShortBuffer drawOrderBuffer = GlBuffers.createShortBuffer(drawOrder);

    /**
     * projectionMatrix holds projection times view and is fixed per size; mvpMatrix is overwritten
     * for every item.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private final TargetCache targets = new TargetCache();

    public DecorationDrawer(final TimelineIndex index) {
        timeline = index;
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        // Releasing first deletes any earlier program and resets cached decorations, whose
        // rendering may depend on the old canvas size.
        release();
        canvasSize.setWidth(width);
        canvasSize.setHeight(height);
        initProgram();
        updateProjection(width, height);
    }

    /**
     * Alters the shared texture coordinate buffer, so it affects every later item until called
     * again.
     */
    public void setFlipped(boolean flipped) {
        GlBuffers.setFlipped(texCoordBuffer, flipped);
    }

    public void release() {
        // The check skips the delete when no program exists, so release can be called repeatedly.
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
        targets.clear();
    }

    /**
     * When nothing is active at timeUs, it returns without touching blend state. Items are drawn
     * in the order takeAt returns, which is their original input order, so later items land on
     * top.
     */
    public void draw(final long timeUs) {
        final List<TimelineItem> list = timeline.takeAt(timeUs);
        if (list == null || list.isEmpty()) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE for the source factor treats texture colours as already multiplied by their
        // alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (TimelineItem item : list) {
            drawItem(timeUs, item);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The handles looked up here are only valid for this program and are refreshed on every
     * setSize.
     */
    private void initProgram() {
        String vertexShader = "uniform mat4 u_MVPMatrix; \n " +
                "\n" +
                "attribute vec4 a_position; \n" +
                "attribute vec2 a_texCoord; \n" +
                "varying vec2 v_texCoord; \n" +
                "void main() \n" +
                "{ \n" +
                "gl_Position = u_MVPMatrix * a_position; \n" +
                "v_texCoord = a_texCoord; \n" +
                "} ";
        String fragmentShader = "precision lowp float; \n " +
                "\n" +
                "varying vec2 v_texCoord; \n" +
                "uniform sampler2D u_samplerTexture; \n" +
                "void main() \n" +
                "{ \n" +
                "gl_FragColor = texture2D(u_samplerTexture, v_texCoord); \n" +
                "} ";
        program = linkProgram(vertexShader, fragmentShader);
        positionHandle = GLES20.glGetAttribLocation(program, "a_position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
        samplerHandle = GLES20.glGetUniformLocation(program, "u_samplerTexture");
        mvpHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
    }

    /**
     * The shaders are deleted once linking succeeds; the linked program keeps what it needs.
     */
    private int linkProgram(String vertex, String fragment) {
        int vS = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
        int fS = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        int mProgram = GLES20.glCreateProgram();
        if (mProgram == 0) {
            throw new RuntimeException("Error create mProgram.");
        }
        GLES20.glAttachShader(mProgram, vS);
        GLES20.glAttachShader(mProgram, fS);
        GLES20.glLinkProgram(mProgram);
        int[] linkSuccess = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkSuccess, 0);
        if (linkSuccess[0] == 0) {
            String info = GLES20.glGetProgramInfoLog(mProgram);
            GLES20.glDeleteProgram(mProgram);
            throw new RuntimeException("Error linking mProgram: " + info);
        }
        GLES20.glDeleteShader(vS);
        GLES20.glDeleteShader(fS);
        return mProgram;
    }

    private static int compileShader(int type, String shaderCode) {
        int[] compiled = new int[1];
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("Error create shader.");
        }
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String info = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compile shader: " + info);
        }
        return shader;
    }

    /**
     * Saves the current program before switching, because this drawer runs inside another
     * renderer's GL state.
     */
    private void bindProgram() {
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, previousProgram);
        GLES20.glUseProgram(program);
    }

    /**
     * With a 1920x1080 canvas, r = 1.778, so x spans -1.778..1.778 and y spans -1..1. The eye sits
     * at z = 3.001 looking at the origin, just beyond the near plane at 3. This makes the z = 0
     * plane fill almost exactly the frustum's near extents (scale 3/3.001).
     */
    private void updateProjection(int width, int height) {
        final float[] pMatrix = new float[16];
        final float[] vMatrix = new float[16];
        float r = width / (float) height;
        float left = -r;
        float right = r;
        float bottom = -1.0f;
        float top = 1.0f;
        float near = 3.0f;
        float far = 7.0f;
        frustum.startX = left;
        frustum.endX = right;
        Matrix.frustumM(pMatrix, 0, left, right, bottom, top, near, far);
        float eyeX = 0.0f;
        float eyeY = 0.0f;
        float eyeZ = 3.001f;
        final float lookX = 0.0f;
        final float lookY = 0.0f;
        final float lookZ = 0.0f;
        final float upX = 0.0f;
        final float upY = 1.0f;
        final float upZ = 0.0f;
        Matrix.setLookAtM(vMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
        Matrix.multiplyMM(projectionMatrix, 0, pMatrix, 0, vMatrix, 0);
        MediaLog.logInfo(TAG, "new " + frustum.toString());
    }

    private void restoreProgram() {
        GLES20.glUseProgram(previousProgram.get(0));
    }

    /**
     * Every exit path goes through recycleTarget, so a decoration taken from the cache is always
     * either reset or returned to it.
     */
    private void drawItem(final long timeUs, TimelineItem item) {
        if (program == -1) {
            throw new IllegalStateException("You should init DecorationDrawer first");
        }
        Decoration target = targets.take(item);
        if (target == null) {
            MediaLog.logError(TAG, "No DecorationTarget found");
            return;
        }
        if (target.isEmpty()) {
            recycleTarget(timeUs, item, target);
            return;
        }
        if (!target.draw(canvasSize, frustum)) {
            MediaLog.logError(TAG, "Decoration elgSetup failed");
            recycleTarget(timeUs, item, target);
            return;
        }
        if (target.getTextureId() <= 0) {
            MediaLog.logError(TAG, "Texture id <= 0");
            recycleTarget(timeUs, item, target);
            return;
        }
        FloatBuffer vertexBuffer = target.getVertexBuffer();
        int textureId = target.getTextureId();
        float[] tMatrix = target.getTransformMatrix();
        // The decoration's own transform, such as position, scale or rotation, is applied before
        // the shared projection.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tMatrix, 0);
        bindProgram();
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // The sampler reads unit 0, but the texture is bound to whichever unit is currently
        // active.
        GLES20.glUniform1i(samplerHandle, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        vertexBuffer.position(0);
        // A stride of 12 bytes means three tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        vertexBuffer.position(3);
        texCoordBuffer.position(0);
        // A stride of 8 bytes means two floats per vertex, read from the shared, possibly flipped,
        // texture coordinates.
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        drawOrderBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, drawOrderBuffer);
        restoreProgram();

        recycleTarget(timeUs, item, target);
    }

    /**
     * The decoration is either reset or stored again under its item, depending on
     * isVisibleAt(timeUs).
     */
    private void recycleTarget(long timeUs, TimelineItem item, Decoration target) {
        if (target.isVisibleAt(timeUs)) {
            target.reset();
        } else {
            targets.put(item, target);
        }
    }

    /**
     * Maps each item to its Decoration under a lock. TimelineItem does not override equals or
     * hashCode, so lookups match the same object, not equal contents.
     */
    private class TargetCache {
        private final Map<TimelineItem, Decoration> targets = new HashMap<>();

        /**
         * Removing on take means a decoration is held by only one caller at a time. An item with
         * no cached entry gets a fresh one from DecorationFactory.
         */
        synchronized Decoration take(TimelineItem decorationData) {
            Decoration target = targets.remove(decorationData);
            return target == null ? DecorationFactory.create(decorationData) : target;
        }

        synchronized void put(TimelineItem decorationData, Decoration target) {
            targets.put(decorationData, target);
        }

        /**
         * Each cached decoration is reset before the map is emptied, so none are dropped without
         * cleanup.
         */
        synchronized void clear() {
            for (Map.Entry<TimelineItem, Decoration> entry : targets.entrySet()) {
                Decoration t = entry.getValue();
                if (null != t) {
                    t.reset();
                }
            }
            targets.clear();
        }
    }
}
