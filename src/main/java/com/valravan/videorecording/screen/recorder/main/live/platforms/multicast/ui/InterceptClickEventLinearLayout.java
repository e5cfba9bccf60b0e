/*
 * Linear layout that, while disabled, intercepts every touch so its children receive none.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterceptClickEventLinearLayout extends LinearLayout {

    public InterceptClickEventLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptClickEventLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptClickEventLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true claims the gesture for this layout, so clicks on child rows are blocked
        // while disabled.
        if (!isEnabled()) {
            return true;
        }
        return super.onInterceptHoverEvent(event);
    }
}
