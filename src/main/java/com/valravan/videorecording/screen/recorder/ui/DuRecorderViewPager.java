/*
 * A ViewPager with two switches. When scrollable is false it refuses all touch handling, so the
 * user cannot swipe between pages. When wrapContent is true its height is set to its tallest child
 * instead of the height the parent offers.
 */
package com.valravan.videorecording.screen.recorder.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DuRecorderViewPager extends ViewPager {
    private boolean scrollable = true;
    private boolean wrapContent = false;

    public DuRecorderViewPager(Context context) {
        super(context);
    }

    public DuRecorderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setWrapContent(boolean wrapContent) {
        this.wrapContent = wrapContent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with the pager's width spec and an unconstrained height, and the
        // tallest result becomes an EXACTLY spec. Example: children of 120 and 200 px give EXACTLY
        // 200; no children give 0.
        if (wrapContent) {
            int height = 0;
            // Only child views present at measure time count, so pages the adapter has not yet
            // created do not affect the height.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) height = h;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // Short-circuit: with scrolling off, super never sees the event and the pager reports
            // it unhandled.
            return scrollable && super.onTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Returning false here leaves the gesture to the children whenever scrolling is off.
            return scrollable && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }
}
