/*
 * A full-width overlay window of fixed height that wraps any content in a guidance card with a
 * close button and dismisses itself five seconds after each show. setContentView always puts the
 * given view inside the inflated card. setHint searches that wrapper for its hint view and does
 * nothing when the layout has none.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PermissionGuidanceWindow extends FloatingWindow {
    public PermissionGuidanceWindow(Context context) {
        super(context);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.durec_usage_permission_guidance_height));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapWithGuidance(view));
    }

    @Override
    public void show() {
        super.show();
        // The timer starts on every show, independent of the close button.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 5000);
    }

    private View wrapWithGuidance(View view) {
        // Inflated without a parent; the passed view goes into the card, and the close button
        // dismisses the whole window.
        View guidanceLayout = LayoutInflater.from(context).inflate(R.layout.durec_permission_guidance, null);
        CardView guidanceView = guidanceLayout.findViewById(R.id.guidance_layout);
        guidanceView.addView(view);
        guidanceLayout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return guidanceLayout;
    }

    public void setHint(String hint) {
        TextView hintView = contentView.findViewById(R.id.hint);
        if (hintView != null) {
            hintView.setText(hint);
        }
    }

    @Override
    protected String getTag() {
        return "使用情况权限引导窗";
    }
}
