package com.valravan.videorecording.screen.recorder.media.decoration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valravan.videorecording.screen.recorder.media.gl.GlBuffers;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.timeline.item.source.TextStyle;
import com.valravan.videorecording.screen.recorder.media.util.Size;

/**
 * Text decoration.
 */
class TextDecoration extends Decoration<TextStyle> {

    /**
     * Render text config to a bitmap and load it into the texture.
     * @param textureId OpenGL texture id.
     * @param viewport OpenGL viewport.
     * @return true if the bitmap was loaded into the texture.
     */
    @Override
    boolean render(int textureId, Size viewport) {
        return GlBuffers.loadTexture(textureId, renderText(config, viewport), true);
    }

    /**
     * Render text config to a bitmap for displaying via OpenGL texture image 2D.
     * @return rendered bitmap, or null if there is no text.
     */
    private static Bitmap renderText(TimelineItem<TextStyle> config, Size viewport) {
        // A null text returns null, which is passed to loadTexture as the content.
        if (config.src.text == null) {
            return null;
        }
        TextStyle style = config.src;
        int width = viewport.getWidth();
        int height = viewport.getHeight();
        TextPaint textPaint = new TextPaint();
        // With autoRatio the size is a fraction of viewport width, e.g. 0.05 at 1080 px gives 54
        // px.
        textPaint.setTextSize(style.autoRatio ? style.textSize * width : style.textSize);
        textPaint.setColor(style.color);
        textPaint.setAntiAlias(true);
        if (style.typeface != null) {
            textPaint.setTypeface(style.typeface);
        }
        if (style.shadow) {
            textPaint.setShadowLayer(style.shadowRadius, 0, 0, Color.BLACK);
        }
        // Layout width is the full single-line text width, so only explicit line breaks wrap.
        int maxTextWidth = Math.max(1, (int) Layout.getDesiredWidth(style.text, textPaint));
        StaticLayout textLayout = new StaticLayout(style.text, textPaint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // This writes the measured size back into the shared config, as fractions when visible or
        // pixels otherwise, and computeRect uses it later.
        config.width = config.visible ? textLayout.getWidth() * 1f / width : textLayout.getWidth();
        config.height = config.visible ? textLayout.getHeight() * 1f / height : textLayout.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        textLayout.draw(c);
        return bitmap;
    }

    @Override
    public void reset() {
        super.reset();
    }

}
