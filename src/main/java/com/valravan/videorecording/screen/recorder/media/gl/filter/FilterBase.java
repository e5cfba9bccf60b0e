/*
 * Contract for a GL filter: create builds its program, draw renders one textured mesh per frame
 * from buffers, matrices and a timestamp, and release frees it.
 */
package com.valravan.videorecording.screen.recorder.media.gl.filter;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public interface FilterBase {

    void create();

    void draw(int tex, FloatBuffer vertices, int vertexStride, int coordsPerVertex, int vCount,
              FloatBuffer texCoords, int texCoordStride, float[] mvp_mtx,
              float[] tex_mtx, ShortBuffer indices, long timestamp);

    int getTextureTarget();

    void release();
}
