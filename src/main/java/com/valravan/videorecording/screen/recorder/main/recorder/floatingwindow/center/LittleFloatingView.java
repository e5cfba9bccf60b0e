/*
 * A FrameLayout used as CenterFloatingView's little form; both constructors inflate its child
 * layout, which holds red and white dot views, into it.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.center;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class LittleFloatingView extends FrameLayout {
    private View container;

    private View redDot;

    private View whiteDot;

    public LittleFloatingView(Context context) {
        super(context);
        initViews();
    }

    public LittleFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews();
    }

    private void initViews() {
        // The imported R is appcompat's, so the app's resources are named in full. Inflating with
        // this view as parent but without attaching gives the child matching layout params before
        // addView.
        container = LayoutInflater.from(getContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_float_little_view, this, false);
        redDot = container.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_float_little_view_dot_red);
        whiteDot = container.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.durec_float_little_view_dot_white);
        addView(container);
    }


    @Override
    public void setVisibility(int visibility) {
        // Adds nothing to FrameLayout's own behaviour.
        super.setVisibility(visibility);
    }
}
