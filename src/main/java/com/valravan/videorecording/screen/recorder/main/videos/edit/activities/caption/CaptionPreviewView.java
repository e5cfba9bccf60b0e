/*
 * Draws one caption by passing a SubtitleItem's fractional size and position to a TextDecoration
 * renderer, scaled by this view's current pixel size. setCaptionData converts the fractions and
 * stores the item, and onSizeChanged reapplies the stored item so the pixel values follow a
 * resize. onDraw asks the renderer to paint only while an item is stored.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.decor.TextDecoration;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;

public class CaptionPreviewView extends View {
    private TextDecoration renderer;
    private VideoEditPlayerInfo.SubtitleItem captionData;

    public CaptionPreviewView(Context context) {
        this(context, null);
    }

    public CaptionPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CaptionPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One renderer is built here and reused for every caption this view shows; setCaptionData
        // only reconfigures it.
        renderer = new TextDecoration(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (captionData == null) {
            canvas.drawColor(Color.TRANSPARENT);
        } else {
            renderer.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (captionData != null) {
            setCaptionData(captionData);
        }
    }

    public void setCaptionData(VideoEditPlayerInfo.SubtitleItem caption) {
        if (caption != null && !TextUtils.isEmpty(caption.text)) {
            renderer.setText(caption.text);
            // Text size is a fraction of the view width; for example, 0.05 on a 1080-pixel-wide
            // view gives 54 pixels. Before the first layout getWidth() is 0, so size and position
            // stay 0 until onSizeChanged calls this again.
            renderer.setTextSize(caption.textSize * getWidth(), false);
            renderer.setTextColor(caption.textColor);
            renderer.setFont(caption.font);
            renderer.setRotation(caption.rotate);
            renderer.setX(getWidth() * caption.centerX);
            renderer.setY(getHeight() * caption.centerY);
        }

        // The item is stored even when it is null or its text is empty; null makes onDraw skip the
        // renderer, while empty text leaves the renderer holding its previous settings.
        captionData = caption;
        invalidate();
    }
}
