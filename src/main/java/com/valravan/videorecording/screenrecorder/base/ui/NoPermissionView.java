/*
 * Builds its tip text and grant button in code rather than from a layout, stacked vertically and
 * centred. The host screen decides what a tap does through setButtonClickListener.
 */
package com.valravan.videorecording.screenrecorder.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Takes the place of a file list while storage may not be read: a tip and a button that asks
 * again.
 */
public class NoPermissionView extends LinearLayout {
    /**
     * Created in the constructor, so setButtonClickListener works any time after inflation, and a
     * null listener removes the tap action.
     */
    private Button button;

    public NoPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        TextView tip = new TextView(context);
        tip.setText(R.string.durec_no_permission_tip);
        addView(tip);
        button = new Button(context);
        button.setText(R.string.durec_no_permission_grant);
        addView(button);
    }

    public void setButtonClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
