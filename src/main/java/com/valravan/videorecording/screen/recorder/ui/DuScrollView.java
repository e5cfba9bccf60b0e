/*
 * Both touch entry points follow one pattern: the ScrollView result is returned as is, and only
 * IllegalArgumentException and IllegalStateException turn into false, while any other exception
 * still propagates.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that swallows exceptions thrown while handling touch events.
 */
public class DuScrollView extends ScrollView {

    public DuScrollView(Context context) {
        super(context);
    }

    public DuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // False means the scroll view does not take the gesture from its children.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // False means the event counts as not consumed, so it may pass on to the parent.
            return false;
        }
    }
}
