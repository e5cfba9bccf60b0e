/*
 * Shows an image file as a decoration: its displayed size comes from the file's dimensions, while
 * the bitmap is decoded only when the item first becomes visible. Uniform scaling keeps the
 * smaller content side at 80 or more, and overlay resizes scale it by the width ratio alone.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.ImageUtils;

public class ImageDecoration extends DecorShape {
    private String imagePath;
    private RectF bounds = new RectF();
    private Paint paint;
    private Bitmap bitmap;
    private int decodeWidth;
    private int decodeHeight;

    public ImageDecoration(float x, float y, int width, int height) {
        super(x, y);
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        // Target size used for decoding, separate from the displayed size that setImagePath sets.
        decodeWidth = width;
        decodeHeight = height;
        setPadding(0);
        // Starts hidden, so nothing is decoded until setVisible(true); setImagePath must run
        // first, since decoding reads imagePath.
        setVisible(false);
    }

    /**
     * Sets the size from the image's decoded dimensions. The bitmap itself is decoded later at
     * decodeWidth by decodeHeight.
     */
    public void setImagePath(String path) {
        imagePath = path;
        Dimension size = ImageUtils.decodeSize(path, false);
        setSize(size.getWidth(), size.getHeight());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Decodes only while the bitmap is null; later calls reuse it.
            if (bitmap == null) {
                bitmap = ImageUtils.decodeScaledBitmap(imagePath, decodeWidth * decodeHeight, decodeWidth, decodeHeight);
            }
        }
    }

    @Override
    public void scale(float factor) {
        applyScale(factor, true);
    }

    @Override
    public void scaleWidth(float factor) {
        applyScale(factor, false);
    }

    private void applyScale(float factor, boolean keepMinSize) {
        // Raises the factor so the smaller side lands exactly on 80: content 100 by 200 with
        // factor 0.5 gives 50, so the factor is multiplied by 1.6 to 0.8 and the smaller side
        // becomes 80.
        if (keepMinSize) {
            float mixScaleWidth = 80.0f;
            if (Math.min(getContentWidth() * factor, getContentHeight() * factor) < mixScaleWidth) {
                factor *= (mixScaleWidth / Math.min(getContentWidth() * factor, getContentHeight() * factor));
            }
        }
        super.scale(factor);
    }

    @Override
    public void scaleHeight(float factor) {
    }

    public void setSize(float w, float h) {
        setWidth(w);
        setHeight(h);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        drawBitmap(c);
    }

    private void drawBitmap(Canvas c) {
        if (bitmap == null) {
            return;
        }
        // left and top stay 0, so the image fills from the canvas's current origin to the content
        // size.
        bounds.right = getContentWidth();
        bounds.bottom = getContentHeight();
        c.drawBitmap(bitmap, null, bounds, paint);
    }

    public String getImagePath() {
        return imagePath;
    }

    public float getImageWidth() {
        return getContentWidth();
    }

    public float getImageHeight() {
        return getContentHeight();
    }
}
