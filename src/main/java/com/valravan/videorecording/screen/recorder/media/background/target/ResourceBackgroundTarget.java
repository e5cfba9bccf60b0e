/*
 * Background target backed by an Android drawable resource id, which is drawn into a new bitmap on
 * every render and then uploaded into the texture.
 */
package com.valravan.videorecording.screen.recorder.media.background.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.valravan.videorecording.screen.recorder.media.MediaInitializer;
import com.valravan.videorecording.screen.recorder.media.encoding.timeline.TimedItem;
import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.util.BitmapUtil;
import com.valravan.videorecording.screen.recorder.media.util.Size;

class ResourceBackgroundTarget extends BackgroundTarget<Integer> {
    @Override
    boolean render(int textureId, Size size) {
        return GlBuffers.loadTexture(textureId, drawResource(this.config, size), true);
    }

    /**
     * In each dimension the bitmap takes the smaller of the target size and the resource's image
     * size, and the drawable is stretched to fill it; for example, a 1920x1080 target and an
     * 800x1200 image give an 800x1080 bitmap.
     */
    private static Bitmap drawResource(TimedItem<Integer> config, Size size) {
        Size srcSize = BitmapUtil.getResourceImageSize(config.value);
        int width = Math.min(size.getWidth(), srcSize.getWidth());
        int height = Math.min(size.getHeight(), srcSize.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = MediaInitializer.getAppContext().getResources().getDrawable(config.value);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    ResourceBackgroundTarget() {
    }

    @Override
    public void reset() {
        super.reset();
    }
}
