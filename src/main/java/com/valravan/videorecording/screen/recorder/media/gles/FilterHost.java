package com.valravan.videorecording.screen.recorder.media.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.gl.filter.FilterBase;
import com.valravan.videorecording.screen.recorder.media.gl.filter.IdentityFilter;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds the filter that a BaseSurface draws its video texture with. A filter set from any
 * thread is created on the GL thread at the next draw, and the one it replaces is released there.
 * A player's renderer uses it on its own: setup makes the texture that its SurfaceTexture fills,
 * and each frame is drawn over the viewport, turned by the rotation set.
 */
public class FilterHost {

    // A full-viewport quad as xyz vertices, drawn as two triangles, as BaseSurface draws it.
    private static final float[] VERTICES = {-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final short[] INDICES = {0, 1, 2, 2, 1, 3};

    private FilterBase filter;
    private FilterBase pending;
    private FilterBase created;

    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private ShortBuffer indexBuffer;
    private int textureId;

    public FilterHost() {
        this(new IdentityFilter());
    }

    public FilterHost(FilterBase filter) {
        this.filter = filter;
        this.pending = filter;
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Makes the external texture that frames arrive in; needs the GL context current.
     */
    public void setup() {
        vertexBuffer = GlBuffers.createFloatBuffer(VERTICES);
        texCoordBuffer = GlBuffers.createFloatBuffer(TEX_COORDS);
        indexBuffer = GlBuffers.createShortBuffer(INDICES);
        textureId = GlBuffers.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Turns the picture clockwise by the given degrees, on top of the turns before.
     */
    public synchronized void rotate(int degrees) {
        Matrix.rotateM(mvpMatrix, 0, -degrees, 0f, 0f, 1f);
    }

    /**
     * Draws the texture's latest frame over the viewport; needs the GL context current.
     */
    public void draw(SurfaceTexture surfaceTexture) {
        float[] mvp;
        synchronized (this) {
            mvp = mvpMatrix.clone();
        }
        surfaceTexture.getTransformMatrix(texMatrix);
        draw(textureId, vertexBuffer, 12, 3, 4, texCoordBuffer, 8, mvp, texMatrix, indexBuffer,
                surfaceTexture.getTimestamp());
    }

    public synchronized FilterBase getFilter() {
        return filter;
    }

    /**
     * Setting the filter already in use changes nothing.
     */
    public synchronized void setFilter(FilterBase filter) {
        if (filter == this.filter) {
            return;
        }
        this.filter = filter;
        this.pending = filter;
    }

    /**
     * Draws a quad of the texture with the current filter; needs the GL context current.
     */
    public void draw(int texture, FloatBuffer vertices, int vertexStride, int coordsPerVertex,
                     int vertexCount, FloatBuffer texCoords, int texCoordStride, float[] mvpMatrix,
                     float[] texMatrix, ShortBuffer indices, long timestamp) {
        FilterBase toDraw;
        synchronized (this) {
            if (pending != null) {
                if (created != null) {
                    created.release();
                }
                created = pending;
                pending = null;
                created.create();
            }
            toDraw = created;
        }
        if (toDraw != null) {
            toDraw.draw(texture, vertices, vertexStride, coordsPerVertex, vertexCount, texCoords,
                    texCoordStride, mvpMatrix, texMatrix, indices, timestamp);
        }
    }

    /**
     * Releases the created filter; needs the GL context current.
     */
    public synchronized void release() {
        if (created != null) {
            created.release();
            created = null;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        pending = filter;
    }
}
