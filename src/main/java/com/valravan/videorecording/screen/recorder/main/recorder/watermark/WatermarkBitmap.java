/*
 * Loads the watermark drawable and sets its timeline geometry as fractions of the screen. Sizes
 * are given in pixels on a reference width and converted so the image sits inset by a margin from
 * the far x and y edges.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class WatermarkBitmap extends TimelineItem<Bitmap> {
    public WatermarkBitmap(float sWToHRatio) {
        this(sWToHRatio, R.drawable.durec_setting_watermark);
    }

    public WatermarkBitmap(float sWToHRatio, int resId) {
        this(sWToHRatio, resId, 24, 400);
    }

    /**
     * If the resource does not decode, src is null and the method returns before visible or any
     * geometry is set.
     */
    public WatermarkBitmap(float sWToHRatio, int resId, float marginInPx, float widthInPx) {
        if (sWToHRatio <= 0) {
            throw new IllegalArgumentException("sWToHRatio <= 0");
        }
        Bitmap bitmap = BitmapFactory.decodeResource(DuRecorderApplication.getAppContext().getResources(), resId);
        src = bitmap;
        if (bitmap == null) {
            return;
        }
        float iWToHRatio = ((float) src.getWidth()) / src.getHeight();
        // The reference width is 1920 when the screen is wider than tall, otherwise 1080. For a
        // 16:9 ratio (≈1.778), baseHeight is 1080.
        float baseLine = sWToHRatio > 1.0f? 1920 : 1080;
        float wRatio = widthInPx / baseLine;
        float margin = marginInPx / baseLine;

        float baseHeight = baseLine / sWToHRatio;
        float imgWidth = wRatio * baseLine;
        float imgHeight = imgWidth / iWToHRatio;
        float marginPx = margin * baseLine;

        visible = true;
        width = wRatio;
        // With 16:9, a 400 px wide image of ratio 4 is 100 px tall. That gives width 400/1920 ≈
        // 0.208 and height 100/1080 ≈ 0.093.
        height = imgHeight / baseHeight;

        // The center sits half the image plus the margin in from the far edge. For example, (1920
        // − 200 − 24)/1920 ≈ 0.883, and on y (1080 − 50 − 24)/1080 ≈ 0.931.
        float xInPx = baseLine - imgWidth / 2 - marginPx;
        centerX = xInPx / baseLine;

        float yInPx = baseHeight - imgHeight / 2 - marginPx;
        centerY = yInPx / baseHeight;
    }
}
