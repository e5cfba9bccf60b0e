package com.valravan.videorecording.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.bitmappool.BitmapPool;
import com.valravan.videorecording.screen.recorder.media.util.Size;

/**
 * Provider decoration. The bitmaps come from a {@link BitmapPool}.
 */
public class ProviderDecoration extends Decoration<BitmapPool> {

    private Bitmap bitmap;

    /**
     * @return the value of the pool's {@link BitmapPool#isHidden()}.
     */
    @Override
    public boolean isEmpty() {
        // Returns the pool's isHidden value unchanged, so a hidden pool reports empty.
        return config.src.isHidden();
    }

    /**
     * Get the ready bitmap from the pool.
     * @return true if bitmap is not null.
     */
    @Override
    boolean needsDraw() {
        // Polling takes a bitmap from the pool on every check, so each ready bitmap triggers a
        // fresh upload even after a previous draw.
        bitmap = config.src.pollReady();
        return bitmap != null;
    }

    /**
     * Load the bitmap into the texture and give the bitmap back to the pool.
     * @param textureId OpenGL texture id.
     * @param viewport OpenGL viewport.
     * @return true if draw success, false otherwise.
     */
    @Override
    boolean render(int textureId, Size viewport) {
        boolean success = GlBuffers.loadTexture(textureId, bitmap);
        // The bitmap goes back to the pool whether or not the upload succeeded, and the field is
        // cleared so it is not reused.
        config.src.offerFree(bitmap);
        bitmap = null;
        return success;
    }

}
