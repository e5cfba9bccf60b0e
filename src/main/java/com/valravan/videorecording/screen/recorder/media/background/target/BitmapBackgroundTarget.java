/*
 * Background target backed by a Bitmap: render uploads the config's bitmap into the given texture
 * with GlBuffers.loadTexture and ignores the target size.
 */
package com.valravan.videorecording.screen.recorder.media.background.target;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.util.Size;

class BitmapBackgroundTarget extends BackgroundTarget<Bitmap> {

    BitmapBackgroundTarget() {
    }

    @Override
    boolean render(int textureId, Size size) {
        return GlBuffers.loadTexture(textureId, config.value);
    }

    @Override
    public void reset() {
        super.reset();
    }
}
