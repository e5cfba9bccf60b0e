/*
 * Draws an external OES texture over indexed geometry with only the MVP matrix applied. Texture
 * coordinates pass through unchanged, so draw does not use its tex_mtx, vCount or timestamp
 * arguments. create compiles the shaders, resolves the attribute and uniform locations, then calls
 * onInit. draw saves the current program, sets up state, draws six indices, then restores it.
 * release waits for GL work and deletes the program. Subclasses hook in through four no-argument
 * listeners.
 */
package com.valravan.videorecording.screen.recorder.media.gl.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class IdentityFilter implements FilterBase {

    /**
     * Holds the program that was current before draw, so it can be restored afterwards.
     */
    private IntBuffer savedProgram = IntBuffer.allocate(1);

    /**
     * Zero from createProgram means compile or link failed, and create then throws.
     */
    private int program;

    private final String vertexSource;
    private final String fragmentSource;

    private int positionLocation;
    private int textureCoordLocation;
    private int mvpMatrixLocation;

    public IdentityFilter(){
        this("uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = aTextureCoord.xy;\n" +
                "}\n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n");
    }

    public IdentityFilter(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /**
     * Final, so every subclass gets the same lookups; onInit runs last, when program is valid.
     */
    @Override
    public final void create() {

        program = GlBuffers.createProgram(vertexSource, fragmentSource);
        if (program == 0) {
            throw new RuntimeException("failed creating program");
        }

        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        GlBuffers.checkGlError("glGetAttribLocation aPosition");
        GlBuffers.checkLocation(positionLocation, "aPosition");

        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GlBuffers.checkGlError("glGetAttribLocation aTextureCoord");
        GlBuffers.checkLocation(textureCoordLocation, "aTextureCoord");

        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GlBuffers.checkGlError("glGetUniformLocation uMVPMatrix");
        GlBuffers.checkLocation(mvpMatrixLocation, "uMVPMatrix");

        onInit();
    }

    @Override
    public final void draw(int tex, FloatBuffer vertices, int vertexStride, int coordsPerVertex, int vCount, FloatBuffer texCoords, int texCoordStride, float[] mvp_mtx, float[] tex_mtx, ShortBuffer indices, long timestamp) {
        int target = getTextureTarget();
        // Saves the caller's program, because draw switches to its own and must hand the previous
        // one back.
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, savedProgram);
        GLES20.glUseProgram(program);
        GlBuffers.checkGlError("glUseProgram");

        // sTexture is never set, and a sampler uniform defaults to unit 0, so unit 0 is the one
        // the shader reads.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, tex);

        // Rewinds the buffer so GL reads vertex data from its start, whatever its position was.
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertices);
        GlBuffers.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(positionLocation);
        GlBuffers.checkGlError("glEnableVertexAttribArray maPositionHandle");

        texCoords.position(0);
        // Texture coordinates are always read as two floats per vertex, regardless of
        // coordsPerVertex.
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, texCoordStride, texCoords);
        GlBuffers.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GlBuffers.checkGlError("glEnableVertexAttribArray maTextureHandle");

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvp_mtx, 0);
        GlBuffers.checkGlError("glUniformMatrix4fv");

        // Runs while this program is current, so a subclass can set its own uniforms here.
        onPreDraw();

        // Rewinds the index buffer; it must hold at least six shorts.
        indices.position(0);
        // six indices: one quad drawn as two triangles
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indices);
        GlBuffers.checkGlError("glDrawElements");

        onPostDraw();

        // Disables the arrays and unbinds the texture so this draw leaves no vertex or texture
        // state for the next filter.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(savedProgram.get(0));
    }

    @Override
    public final void release() {
        // glFinish blocks until queued commands complete before the program is deleted.
        GLES20.glFinish();
        GLES20.glDeleteProgram(program);
        onRelease();
    }

    @Override
    public int getTextureTarget() {
        // Matches the samplerExternalOES in the default shader; a subclass whose shader uses
        // sampler2D must override this.
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /**
     * listener for derived class to initialize.
     */
    protected void onInit(){}

    /**
     * listener on pre draw.
     */
    protected void onPreDraw(){}

    /**
     * listener on post draw.
     */
    protected void onPostDraw(){}

    /**
     * listener on release.
     */
    protected void onRelease(){}
}
