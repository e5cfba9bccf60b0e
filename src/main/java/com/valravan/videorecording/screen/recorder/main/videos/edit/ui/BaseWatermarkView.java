/*
 * A FrameLayout that implements View.OnClickListener and offers setters for an enabled flag, an
 * item size and a close-click callback; none of its method bodies contain statements, so each call
 * returns without effect.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BaseWatermarkView extends FrameLayout implements View.OnClickListener {
    public BaseWatermarkView(Context context) {
        this(context, null);
    }

    public BaseWatermarkView(Context context, AttributeSet attrs) {
        // Both shorter constructors end in the three-argument form, passing null attributes and -1
        // as the default style attribute.
        this(context, attrs, -1);
    }

    public BaseWatermarkView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }


    public void setWatermarkEnabled(boolean enabled) {

    }

    public void setSize(int itemWidth, int itemHeight) {

    }

    private void updateLayout() {

    }

    @Override
    public void onClick(View v) {

    }

    private void initViews() {

    }

    private void resetState() {

    }

    public void setOnWaterMarkCloseClickListener(WaterMarkCloseListener listener) {

    }

    public interface WaterMarkCloseListener {

        public void onCloseClicked();
    }
}
