package com.valravan.videorecording.screen.recorder.media.decoration;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.util.BitmapUtil;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;
import com.valravan.videorecording.screen.recorder.media.util.Size;

import java.io.File;

/**
 * Decoration created from file path.
 */
public class FileDecoration extends Decoration<String> {

    /**
     * Check if file exists.
     *
     * @return true if config is null or file does not exists.
     */
    @Override
    public boolean isEmpty() {
        boolean empty = true;
        // Null config, empty path or a missing file all count as empty and are logged.
        if (config != null && !TextUtils.isEmpty(config.src)) {
            File bitmap = new File(config.src);
            if (bitmap.exists()) {
                empty = false;
            }
        }
        if (empty) {
            MediaLog.logInfo("dct", "Cannot find "
                    + (config == null ? "config" : "image from path " + config.src));
        }
        return empty;
    }

    /**
     * Load the bitmap from the file path into the texture.
     *
     * @param textureId OpenGL texture id.
     * @param viewport OpenGL viewport.
     * @return true if the bitmap was loaded into the texture.
     */
    @Override
    boolean render(int textureId, Size viewport) {
        Bitmap bitmap = loadBitmap(config, viewport);
        return GlBuffers.loadTexture(textureId, bitmap, true);
    }

    private Bitmap loadBitmap(TimelineItem<String> config, Size viewport) {
        // Visible configs hold fractions of the viewport, so they are scaled to pixels; otherwise
        // they are already pixels.
        float width = config.visible ? config.width * viewport.getWidth() : config.width;
        // With no height, aspectRatio must be positive or the division yields infinity or NaN.
        float height = config.height > 0 ? (config.visible ? config.height * viewport.getHeight() : config.height) : width / config.aspectRatio;
        int maxSize = GlBuffers.getMaxTextureSize();
        // Pixel budget is four times the target area, capped at the viewport area; e.g. 200x100 in
        // a 1080x1920 viewport gives 80000.
        Bitmap bitmap = BitmapUtil.loadScaledBitmap(config.src,
                (int) Math.min(4 * width * height, viewport.getWidth() * viewport.getHeight()), maxSize, maxSize);
        if (bitmap != null) {
            MediaLog.logInfo("dct", "config size:" + width + "x" + height + " maxSize:" + maxSize + " bmp size:" + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        return bitmap;
    }
}
