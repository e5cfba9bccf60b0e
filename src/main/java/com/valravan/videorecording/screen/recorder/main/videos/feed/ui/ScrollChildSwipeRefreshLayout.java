package com.valravan.videorecording.screen.recorder.main.videos.feed.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Swipe-to-refresh layout whose pull gesture is judged by a chosen child rather than by the
 * layout's direct child.
 */
public class ScrollChildSwipeRefreshLayout extends SwipeRefreshLayout {

    // The view that determines if scrolling up should be intercepted
    private View scrollUpChild;
    private boolean validDataCount;

    public ScrollChildSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollChildSwipeRefreshLayout(Context context) {
        super(context);
    }

    /**
     * With a tracked child, refresh is blocked while that child can still scroll up, or whenever
     * the valid-data flag is set; without one, the default check applies.
     */
    @Override
    public boolean canChildScrollUp() {
        if (scrollUpChild != null) {
            return ViewCompat.canScrollVertically(scrollUpChild, -1) || validDataCount;
        }
        return super.canChildScrollUp();
    }

    /**
     * Set the scrolling child of this {@link SwipeRefreshLayout}.
     *
     * @param scrollUpChild The view to specifically track scroll up
     */
    public void setScrollUpChild(View scrollUpChild) {
        this.scrollUpChild = scrollUpChild;
    }

    /**
     * While true, canChildScrollUp always reports true for a tracked child, so the pull-to-refresh
     * gesture never starts.
     */
    public void setValidDataCount(boolean valid) {
        this.validDataCount = valid;
    }

}
