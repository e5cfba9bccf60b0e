/*
 * Background target backed by a file path string: render decodes the path into a bitmap bounded by
 * the target's pixel count and uploads it into the texture.
 */
package com.valravan.videorecording.screen.recorder.media.background.target;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.util.BitmapUtil;
import com.valravan.videorecording.screen.recorder.media.util.Size;

class StringBackgroundTarget extends BackgroundTarget<String> {



    StringBackgroundTarget() {}

    @Override
    boolean render(int textureId, Size size) {
        return GlBuffers.loadTexture(textureId, loadBitmap(config.value, size), true);
    }

    private Bitmap loadBitmap(String path, Size size) {
        // An empty or null path passes a null bitmap to loadTexture; otherwise the bound is width
        // times height, so a 1280x720 target passes 921600.
        return TextUtils.isEmpty(path) ? null : BitmapUtil.loadBitmap(path, size.getWidth() * size.getHeight());
    }

    @Override
    public void reset() {
        super.reset();
    }
}
