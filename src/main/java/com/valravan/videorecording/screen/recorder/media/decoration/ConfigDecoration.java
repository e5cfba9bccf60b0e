package com.valravan.videorecording.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.BitmapSource;
import com.valravan.videorecording.screen.recorder.media.util.Size;

/**
 * Configuration decoration. The bitmap is created by the config's {@link BitmapSource}.
 */
class ConfigDecoration extends Decoration<BitmapSource> {

    /**
     * Create the bitmap from the config source and load it into the texture.
     * @param textureId OpenGL texture id.
     * @param viewport OpenGL viewport.
     * @return true if the bitmap was loaded into the texture.
     */
    @Override
    boolean render(int textureId, Size viewport) {
        // The bitmap is rebuilt from the source each time content is drawn, using the current
        // viewport.
        Bitmap bitmap = config.src.createBitmap(viewport);
        return GlBuffers.loadTexture(textureId, bitmap, true);
    }

}
