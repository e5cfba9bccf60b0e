/*
 * Base class for timestamp-driven filters. It holds a vertex and fragment shader pair, builds the
 * GL program in create, and in draw binds one texture on unit 0, feeds the position and
 * texture-coordinate arrays, uploads the MVP and texture matrices, and draws vCount vertices as a
 * triangle strip. Subclasses look up extra uniforms in onInit, which runs once after the built-in
 * locations, and set them in onPreDraw, which gets the frame timestamp while the program is
 * current. draw restores whichever program was current before it.
 */
package com.valravan.videorecording.screen.recorder.media.gl.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class TextureArrayProgram implements FilterBase {

    /**
     * -1 means not yet created or already released. Subclasses read this in onInit to look up
     * their own uniforms.
     */
    protected int program = -1;
    /**
     * One-slot buffer that glGetIntegerv fills with the caller's current program inside draw.
     */
    private IntBuffer savedProgram = IntBuffer.allocate(1);

    private int positionLocation;
    private int textureCoordLocation;
    private int mvpMatrixLocation;
    private int stMatrixLocation;

    private final String vertexSource;
    private final String fragmentSource;

    public TextureArrayProgram(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /**
     * Default pair: samples an external OES texture, with coordinates transformed by uSTMatrix in
     * the vertex shader.
     */
    public TextureArrayProgram() {
        this("uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                        "}\n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");
    }

    /**
     * Must run with a current GL context before the first draw. Being final, it always resolves
     * the four built-in names before calling onInit.
     */
    @Override
    public final void create() {
        program = GlBuffers.createProgram(vertexSource, fragmentSource);
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }

        // Each shader pair must use aPosition, aTextureCoord, uMVPMatrix and uSTMatrix, because a
        // name the linked program drops yields -1 here before checkLocation sees it.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        GlBuffers.checkGlError("glGetAttribLocation aPosition");
        GlBuffers.checkLocation(positionLocation, "aPosition");

        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlBuffers.checkGlError("glGetAttribLocation aTextureCoord");
        GlBuffers.checkLocation(textureCoordLocation, "aTextureCoord");

        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlBuffers.checkGlError("glGetUniformLocation uMVPMatrix");
        GlBuffers.checkLocation(mvpMatrixLocation, "uMVPMatrix");

        stMatrixLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
        GlBuffers.checkGlError("glGetUniformLocation uSTMatrix");
        GlBuffers.checkLocation(stMatrixLocation, "uSTMatrix");

        onInit();
    }


    @Override
    public final void draw(int tex,
                           FloatBuffer vertices, int vertexStride, int coordsPerVertex, int vCount,
                           FloatBuffer texCoords, int texCoordStride,
                           float[] mvp_mtx, float[] tex_mtx,
                           ShortBuffer indices, long timestamp) {
        int target = getTextureTarget();
        // Remembers the caller's program, so it can be restored after drawing.
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, savedProgram);
        GLES20.glUseProgram(program);
        GlBuffers.checkGlError("glUseProgram");

        // Samplers default to unit 0, and none is set here, so the texture is bound to unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, tex);

        // Rewinds the buffers so GL reads them from their first element.
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertices);
        GlBuffers.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionLocation);
        GlBuffers.checkGlError("glEnableVertexAttribArray maPositionHandle");

        texCoords.position(0);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, texCoordStride, texCoords);
        GlBuffers.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GlBuffers.checkGlError("glEnableVertexAttribArray maTextureHandle");

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvp_mtx, 0);
        GlBuffers.checkGlError("glUniformMatrix4fv");

        // tex_mtx is applied to each texture coordinate in the vertex shader, as uSTMatrix.
        GLES20.glUniformMatrix4fv(stMatrixLocation, 1, false, tex_mtx, 0);
        GlBuffers.checkGlError("glUniformMatrix4fv");

        // Comes after the built-in uniforms and before the draw call, so values a subclass sets
        // here apply to this frame.
        onPreDraw(timestamp);

        // Indices are not used here. Example: four vertices in a strip make two triangles, which
        // cover one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vCount);
        GlBuffers.checkGlError("glDrawArrays");

        onPostDraw(timestamp);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(target, 0);
        // Hands the GL context back with the program that was current before draw.
        GLES20.glUseProgram(savedProgram.get(0));
    }

    @Override
    public final void release() {
        GLES20.glFinish();
        // Only ids above 0 are deleted, so calling release before create, or a second time, skips
        // glDeleteProgram.
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
        onRelease();
    }


    @Override
    public int getTextureTarget() {
        // Matches the default samplerExternalOES shader; subclasses that sample a sampler2D
        // override this to GL_TEXTURE_2D.
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /**
     * listener on pre draw.
     *
     * @param timestamp The timestamp of the frame being drawn.
     */
    protected void onPreDraw(long timestamp) {
    }

    /**
     * listener on post draw.
     *
     * @param timestamp The timestamp of the frame being drawn.
     */
    protected void onPostDraw(long timestamp) {
    }

    /**
     * listener for derived class to initialize.
     */
    protected void onInit() {
    }

    /**
     * listener on release.
     */
    protected void onRelease() {
    }

}
