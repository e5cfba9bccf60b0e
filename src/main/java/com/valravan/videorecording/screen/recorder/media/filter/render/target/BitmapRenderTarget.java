/*
 * Render target backed by a Bitmap: its texture is built from the config's bitmap by
 * GlBuffers.createBitmapTexture, and the size is ignored.
 */
package com.valravan.videorecording.screen.recorder.media.filter.render.target;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.util.Size;

public class BitmapRenderTarget extends RenderTarget<Bitmap> {
    @Override
    int[] createTextureIds(Size size) {
        return new int[]{GlBuffers.createBitmapTexture(this.target.value)};
    }

    @Override
    public void release() {
        super.release();
    }
}
