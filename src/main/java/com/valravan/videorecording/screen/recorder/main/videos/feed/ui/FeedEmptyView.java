/*
 * Acts as a feed placeholder panel. It inflates one layout that holds a loading view, an
 * empty-state view and a retry view, and shows exactly one of them at a time through showLoading,
 * showEmpty and showRetry. The message, icon and retry title are set on the inflated children.
 * Retry taps are passed on to whatever listener was last given to setOnRetryClickListener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed.ui;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.ui.DuEmptyView;
import com.valravan.videorecording.screen.recorder.ui.DuReTryView;

public class FeedEmptyView extends FrameLayout {

    private View loadingView;
    private DuEmptyView emptyView;
    private DuReTryView retryView;
    private DuReTryView.OnRefreshClickListener retryListener;

    public FeedEmptyView(Context context) {
        this(context, null);
    }

    public FeedEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's children directly to this frame,
        // so the findViewById lookups below must come after it.
        inflate(getContext(), com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_feed_empty_view, this);
        loadingView = findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.loading_view);
        emptyView = (DuEmptyView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.empty_view);
        retryView = (DuReTryView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.try_view);
        // A single relay listener is installed once and reads retryListener on every tap. The
        // outer listener can therefore be set, replaced or left null at any time; while it is
        // null, taps do nothing.
        retryView.setOnRefreshClickListener(new DuReTryView.OnRefreshClickListener() {
            @Override
            public void onRefresh() {
                if (retryListener != null) {
                    retryListener.onRefresh();
                }
            }
        });
    }

    public void setEmptyTip(int textResId) {
        emptyView.setMessage(textResId);
    }

    public void setEmptyIcon(int drawableResId) {
        emptyView.setIcon(drawableResId);
    }

    public void setRetryMsg(String retryMsg) {
        retryView.setTitle(retryMsg);
    }

    /**
     * Each show method sets all three children, one VISIBLE and two GONE, so the result never
     * depends on which state came before.
     */
    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
        retryView.setVisibility(GONE);
    }

    public void showRetry() {
        loadingView.setVisibility(GONE);
        emptyView.setVisibility(GONE);
        retryView.setVisibility(VISIBLE);
    }

    public void showEmpty() {
        loadingView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
        retryView.setVisibility(GONE);
    }

    public void setOnRetryClickListener(DuReTryView.OnRefreshClickListener listener) {
        retryListener = listener;
    }
}
