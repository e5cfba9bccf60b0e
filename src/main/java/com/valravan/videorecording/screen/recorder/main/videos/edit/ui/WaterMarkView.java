/*
 * Builds the watermark overlay from two image views in the top-right corner: the watermark
 * picture, and a close button added after it that is shown only while the watermark is enabled.
 * Taps on the button go through this view's onClick to the close listener. setSize keeps the
 * picture at a quarter of the video width.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * The app's watermark over the edited video, in the top-right corner. While enabled it carries a
 * close button through which the user removes it from the edit.
 */
public class WaterMarkView extends BaseWatermarkView {
    private final ImageView watermarkImage;
    private final ImageView closeButton;
    private WaterMarkCloseListener closeListener;

    public WaterMarkView(Context context) {
        super(context);
        watermarkImage = new ImageView(context);
        watermarkImage.setImageResource(R.drawable.durec_setting_watermark);
        // adjustViewBounds lets the wrap-content height follow the width set in setSize, keeping
        // the picture's shape.
        watermarkImage.setAdjustViewBounds(true);
        addView(watermarkImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.durec_focused_decor_handle_close);
        closeButton.setOnClickListener(this);
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        // Hidden until setWatermarkEnabled(true).
        closeButton.setVisibility(GONE);
    }

    @Override
    public void setWatermarkEnabled(boolean enabled) {
        closeButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Sizes the watermark to a quarter of the video's width, the share it takes in the saved video.
     */
    @Override
    public void setSize(int itemWidth, int itemHeight) {
        LayoutParams lp = (LayoutParams) watermarkImage.getLayoutParams();
        // Only the width is set, e.g. itemWidth 1280 gives 320, with integer division dropping any
        // remainder; itemHeight is not used.
        lp.width = itemWidth / 4;
        watermarkImage.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
        // The source is checked because this view is the click listener; with no close listener
        // set, the tap does nothing.
        if (v == closeButton && closeListener != null) {
            closeListener.onCloseClicked();
        }
    }

    @Override
    public void setOnWaterMarkCloseClickListener(WaterMarkCloseListener listener) {
        closeListener = listener;
    }
}
