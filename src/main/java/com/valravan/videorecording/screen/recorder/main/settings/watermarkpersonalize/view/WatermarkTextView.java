/*
 * Draws a text watermark item and sizes it to the rendered text. onMeasure first recomputes scale,
 * then takes the renderer's text size plus boundsMargin on each side as an unscaled box. It stores
 * that box in info as fractions of the screen's short and long sides and reports the box
 * multiplied by scale. onDraw applies the same scale before handing the canvas to the renderer, so
 * a measure pass must precede drawing for the two to agree. The setters forward to the renderer
 * and ask for a new layout only when the text's size can change.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.Canvas;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.WatermarkConfig;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.util.Objects;

/**
 * 文字水印
 */
public class WatermarkTextView extends WatermarkItemView<TextItemInfo> {

    /**
     * Preview-to-screen ratio, 1.0 until the first measure; it is recomputed on every onMeasure
     * and read by onDraw.
     */
    float scale = 1.0f;

    private final WatermarkTextRenderer textDrawer;

    public WatermarkTextView(Context context, TextItemInfo itemInfo, WatermarkCanvas parentCanvas) {
        super(context, itemInfo, parentCanvas);
        textDrawer = new WatermarkTextRenderer(context, itemInfo);
    }

    public void setText(String text) {
        Objects.requireNonNull(text);
        textDrawer.setText(text);
        requestLayout();
    }

    public void setTextSize(float size) {
        textDrawer.setTextSize(size);
        requestLayout();
    }

    public void setTextColor(int color) {
        textDrawer.setTextColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateScale();
        // Example: text 200 px wide with boundsMargin 10 gives width 220; on a 1080 px short side,
        // info.width becomes about 0.204 whatever the scale is.
        int width = textDrawer.getTextWidth() + 2 * boundsMargin;
        int height = textDrawer.getTextHeight() + 2 * boundsMargin;
        int screenWidth = SystemUtils.getRealScreenWidth(getContext());
        int screenHeight = SystemUtils.getRealScreenHeight(getContext());

        int longSide = Math.max(screenHeight, screenWidth);
        int shortSide = Math.min(screenHeight, screenWidth);

        info.width = 1.0f * width / shortSide;
        info.height = 1.0f * height / longSide;

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(Math.round(width * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(height * scale), MeasureSpec.EXACTLY));

        if (!WatermarkConfig.isEnabled() && !WatermarkConfig.isLiveMode()) {
            clampCenterPercent();
        }
    }

    private void updateScale() {
        if (WatermarkConfig.isEnabled()) {
            scale = 1.0f;
        } else {
            int screenWidth = SystemUtils.getRealScreenWidth(getContext());
            if (WatermarkConfig.isVertical() && !WatermarkConfig.isLiveMode()) {
                // Example: a 540 px wide preview canvas on a 1080 px wide screen gives scale 0.5,
                // so a 220 px box is measured at 110.
                scale = 1.0f * parentCanvas.getMeasuredWidth() / screenWidth;
            } else {
                scale = 1.0f * parentCanvas.getMeasuredHeight() / screenWidth;
            }

        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(scale * boundsMargin, scale * boundsMargin);
        textDrawer.draw(canvas);
        canvas.restore();
    }
}
