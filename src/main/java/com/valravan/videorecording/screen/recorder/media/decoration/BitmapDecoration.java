/*
 * Renders a decoration whose config source is already a Bitmap; the base class's draw calls render
 * once a texture exists.
 */
package com.valravan.videorecording.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.util.Size;

/**
 * Bitmap decoration.
 */
class BitmapDecoration extends Decoration<Bitmap> {

    @Override
    boolean render(int textureId, Size viewport) {
        // Uploads config.src as given, with no scaling.
        return GlBuffers.loadTexture(textureId, config.src);
    }

    @Override
    public void reset() {
        super.reset();
    }

}
