package com.valravan.videorecording.screen.recorder.media.gles;

import com.valravan.videorecording.screen.recorder.media.gl.filter.FilterBase;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds the filter that a BaseSurface draws its video texture with. A filter set from any
 * thread is created on the GL thread at the next draw, and the one it replaces is released there.
 */
public class FilterHost {

    private FilterBase filter;
    private FilterBase pending;
    private FilterBase created;

    public FilterHost(FilterBase filter) {
        this.filter = filter;
        this.pending = filter;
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
        pending = filter;
    }
}
