/*
 * Base for a floating panel that slides sideways between an open X position and a collapsed X
 * where only a strip handleWidth wide stays on screen. onClick, when it gets the panel view, flips
 * expanded, tells the subclass and the toggle listener, and runs a 100 ms slide that sets the
 * window X on each frame. On show, the panel view is clicked at once and, unless cancelSlide ran,
 * clicked again after a 5-second timer; subclasses can delay this until the first layout. Refresh
 * requests that arrive during a slide are held and applied when the slide ends.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

/**
 * Floating panel that slides open and closed when clicked
 */
public abstract class LivePanelWindow extends FloatingWindow implements View.OnClickListener {
    /**
     * openPosition and landscapeOpenPosition are window X coordinates of the expanded panel in
     * portrait and in landscape, used as slide endpoints.
     */
    protected ViewGroup panelView;
    protected int openPosition;
    protected int landscapeOpenPosition;
    protected int panelSize;
    protected int panelMargin;
    protected int handleWidth;
    /**
     * Starts false, so the first handled click expands the panel.
     */
    protected boolean expanded = false;
    private ValueAnimator slideAnimator;
    /**
     * Set by cancelSlide and never cleared here, so once a cancel has happened the timer's end
     * never clicks again.
     */
    private boolean animationCancelled;
    private boolean animating;
    private boolean refreshPending;
    /**
     * Lets the show-time click sequence run only once per window, even across repeated show calls.
     */
    private boolean autoCloseArmed = true;
    private LivePanelWindow.OnToggleListener toggleListener;
    private boolean layoutPending = false;
    protected boolean portrait;

    public LivePanelWindow(Context context, BaseApiRequest baseApiRequest) {
        super(context);
        // These hooks run inside the superclass constructor, before the subclass's own field
        // initializers have run.
        bindState(baseApiRequest);
        initSizes();
        portrait = SystemUtils.getScreenWidth(this.context) < SystemUtils.getScreenHeight(this.context);
        createViews();
        panelView = createPanelView();
        setContentView(panelView);
        refreshViews();
        setLayoutNoLimits(- getWidth());
        bindListeners();
    }

    protected void initSizes() {
        int panelSize = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_width);
        int panelHeight = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_height);
        setWidth(panelSize);
        setHeight(panelHeight);
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        onPortraitChanged(portrait);
        refreshViews();
        requestRefresh();
    }

    protected void requestRefresh() {
        // During a slide the refresh is held; the slide's end listener then runs refreshViews and
        // refresh once.
        if (! animating) {
            refresh();
        } else {
            refreshPending = true;
        }
    }

    // Does this animation start work need to wait for layout measurement data to be ready?
    protected boolean shouldDeferLayout() {
        return false;
    }

    // The callback after layout the data is ready, Offsets can correctly position when set
    protected void onLayoutReady() {

    }

    private void awaitLayout() {
        if (panelView == null) {
            return;
        }
        // The listener removes itself on the first global layout, and layoutPending keeps
        // onLayoutReady from running twice.
        layoutPending = true;
        ViewTreeObserver observer = panelView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // An observer captured earlier may no longer be alive, so isAlive is checked
                // before removing the listener.
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                }
                if (panelView != null && layoutPending) {
                    layoutPending = false;
                    onLayoutReady();
                    scheduleAutoClose();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        if (! shouldDeferLayout()) {
            scheduleAutoClose();
        } else {
            awaitLayout();
        }
    }

    private void scheduleAutoClose() {
        if (autoCloseArmed) {
            autoCloseArmed = false;
            if (panelView == null) {
                return;
            }
            panelView.performClick();
            // The animator serves only as a 5-second timer; its values 0 to 5 are never read.
            slideAnimator = ValueAnimator.ofInt(0, 5);
            slideAnimator.setDuration(5 * 1000);
            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancelSlide sets animationCancelled before cancel, and cancel also delivers
                    // onAnimationEnd, so this check blocks that extra click.
                    if (! animationCancelled && panelView != null) {
                        panelView.performClick();
                    }
                }
            });
            slideAnimator.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener is dropped so a dismissed window no longer reports toggles.
        toggleListener = null;
    }

    /**
     * Start a slide animation
     */
    private void slideTo(final boolean collapse) {
        int start = 0;
        int end = 0;
        if (portrait) {
            // Portrait slides between openPosition and a position that leaves only handleWidth px
            // visible at the left. The other orientation slides toward the right screen edge.
            start = collapse ? openPosition : - getPanelWidth() + handleWidth;
            end = collapse ? - getPanelWidth() + handleWidth : openPosition;
        } else {
            start = collapse ? landscapeOpenPosition : SystemUtils.getScreenWidth(context) - handleWidth;
            // For example, with a 1920 px screen and a 40 px handle, the collapsed X is 1880.
            end = collapse ? SystemUtils.getScreenWidth(context) - handleWidth : landscapeOpenPosition;
        }
        // Each frame sets the window X and refreshes. Clicks on the panel are switched off until
        // the end listener turns them back on.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.setDuration(100);
        valueAnimator.addUpdateListener(animation -> {
            setPositionX((Integer) animation.getAnimatedValue());
            refresh();
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (refreshPending) {
                    refreshPending = false;
                    refreshViews();
                    refresh();
                }
                onSlideEnded(collapse);
                if (collapse) {
                    // A collapsed panel loses its background resource.
                    panelView.setBackgroundResource(0);
                }
                panelView.setClickable(true);
            }
        });
        panelView.setClickable(false);
        valueAnimator.start();
        animating = true;
    }

    @Override
    public void onClick(View v) {
        if (v == panelView) {
            // Stops a pending show-time timer, so a click before it ends prevents the second
            // automatic click.
            cancelSlide();
            expanded = ! expanded;
            onExpandedChanged(expanded);
            if (toggleListener != null) {
                toggleListener.onToggled(expanded);
            }
            // slideTo takes a collapse flag, so a panel that is now expanded slides open.
            slideTo(! expanded);
        }
    }

    public void cancelSlide() {
        if (slideAnimator != null) {
            animationCancelled = true;
            slideAnimator.cancel();
            slideAnimator = null;
        }
    }

    @Override
    protected String getTag() {
        return "LivePanelFloatingWindow";
    }

    protected int getPanelWidth() {
        if (panelView != null) {
            // The measured width is 0 before the first measure, so slide endpoints computed then
            // ignore the panel's width.
            return panelView.getMeasuredWidth();
        } else {
            return 0;
        }
    }

    public void setToggleListener(LivePanelWindow.OnToggleListener listener) {
        toggleListener = listener;
    }

    /**
     * Empty hook that the constructor runs first.
     */
    protected void bindState(BaseApiRequest baseApiRequest) {

    }

    protected abstract void onPortraitChanged(boolean portrait);

    protected abstract void onExpandedChanged(boolean expanded);

    protected abstract void createViews();

    protected abstract void refreshViews();

    protected abstract ViewGroup createPanelView();

    protected abstract void bindListeners();

    protected abstract void onSlideEnded(boolean collapsed);

    public abstract void setCommentCount(int count);

    public interface OnToggleListener {
        void onToggled(boolean expanded);
    }
}
