/*
 * Shows a non-interactive floating panel with per-platform audience counts and health icons for a
 * multicast live stream. The constructor inflates the layout and shows a container only for each
 * platform enabled in the given MulticastState. Callers then push counts and statuses through the
 * setters. On every show the icons are re-read from the live platform service. alignAboveAnchor
 * positions the panel only after layout, because it needs the panel's measured width.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller2.MulticastLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class AudienceFloatingWindow extends FloatingWindow {

    /**
     * May be null, in which case all three platform containers are hidden.
     */
    private MulticastState platformState;

    private TextView ytbAudienceCount;
    private TextView fbAudienceCount;
    private TextView twitchAudienceCount;
    private ViewGroup statePanel;
    private ImageView ytbStatusIcon;
    private ImageView fbStatusIcon;
    private ImageView twitchStatusIcon;
    private ViewGroup ytbStatusContainer;
    private ViewGroup fbStatusContainer;
    private ViewGroup twitchStatusContainer;

    /**
     * Set by alignAboveAnchor and cleared by the first layout callback that applies a position, so
     * a stale callback does nothing.
     */
    private boolean layoutPending = false;

    public AudienceFloatingWindow(Context context, MulticastState platformState) {
        super(context);
        this.platformState = platformState;
        setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        setContentView(createView());
        // These flags keep the window from taking focus or touches, so taps pass through to
        // whatever lies beneath it.
        layoutParams.flags |= (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    private View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_live_multi_platform_audience_floating_window, null);

        statePanel = view.findViewById(R.id.live_state_second_panel);
        ytbAudienceCount = view.findViewById(R.id.live_ytb_audience_counts_tv);
        fbAudienceCount = view.findViewById(R.id.live_fb_audience_counts_tv);
        twitchAudienceCount = view.findViewById(R.id.live_twitch_audience_counts_tv);
        ytbStatusIcon = view.findViewById(R.id.live_ytb_status_indicator_icon);
        fbStatusIcon = view.findViewById(R.id.live_fb_status_indicator_icon);
        twitchStatusIcon = view.findViewById(R.id.live_twitch_status_indicator_icon);

        ytbStatusContainer = view.findViewById(R.id.live_ytb_status_container);
        fbStatusContainer = view.findViewById(R.id.live_fb_status_container);
        twitchStatusContainer = view.findViewById(R.id.live_twitch_status_container);
        // Platform flags: 1 for YouTube, 2 for Facebook, 4 for Twitch
        ytbStatusContainer.setVisibility(platformState != null && platformState.isPlatformEnabled(1) ? View.VISIBLE : View.GONE);
        fbStatusContainer.setVisibility(platformState != null && platformState.isPlatformEnabled(2) ? View.VISIBLE : View.GONE);
        twitchStatusContainer.setVisibility(platformState != null && platformState.isPlatformEnabled(4) ? View.VISIBLE : View.GONE);
        return view;
    }

    private void refreshStatusIcons() {
        // The cast assumes the service is a MulticastLiveController or null; null marks all three
        // platforms as bad.
        MulticastLiveController platformService = (MulticastLiveController) LiveManager.getPlatformService();
        setYtbStatus(platformService != null && !platformService.isYoutubeStopped());
        setFbStatus(platformService != null && !platformService.isFacebookStopped());
        // Each platform is shown good only while its stream has not stopped.
        setTwitchStatus(platformService != null && !platformService.isTwitchStopped());
    }

    public void setYtbAudienceCount(int count) {
        // Negative counts are ignored, leaving the previously shown number in place.
        if (count < 0) {
            return;
        }
        ytbAudienceCount.setText(String.valueOf(count));
    }

    public void setFbAudienceCount(int count) {
        if (count < 0) {
            return;
        }
        fbAudienceCount.setText(String.valueOf(count));
    }

    public void setTwitchAudienceCount(int count) {
        if (count < 0) {
            return;
        }
        twitchAudienceCount.setText(String.valueOf(count));
    }

    public void setYtbStatus(boolean isGood) {
       ytbStatusIcon.setBackgroundResource(isGood ? R.drawable.durec_multi_live_status_indicator_good : R.drawable.durec_multi_live_status_indicator_bad);
    }

    public void setFbStatus(boolean isGood) {
       fbStatusIcon.setBackgroundResource(isGood ? R.drawable.durec_multi_live_status_indicator_good : R.drawable.durec_multi_live_status_indicator_bad);
    }

    public void setTwitchStatus(boolean isGood) {
        twitchStatusIcon.setBackgroundResource(isGood ? R.drawable.durec_multi_live_status_indicator_good : R.drawable.durec_multi_live_status_indicator_bad);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show so that each time the window appears, its icons match the current
        // stopped state of each stream.
        refreshStatusIcons();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void alignAboveAnchor(final int marginRight, final int offsetY,
                                 final int anchorLeftX, final int anchorTopY) {
        // If the view was never bound there is nothing to measure, so no listener is added.
        if (statePanel == null) {
            return;
        }

        layoutPending = true;
        final ViewTreeObserver observer = statePanel.getViewTreeObserver();
        // The measured width is only known after a layout pass, so positioning waits for the next
        // global layout.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself makes the listener run once per call to alignAboveAnchor.
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                }

                if (statePanel == null) {
                    return;
                }

                // When alignAboveAnchor was called again before layout, several listeners are
                // pending; only the first one to run still sees the flag set.
                if (!layoutPending) {
                    return;
                }

                layoutPending = false;
                int width = statePanel.getMeasuredWidth();
                setLayoutNoLimits(-width);
                // Example: with a width of 300, marginRight 20 and anchorLeftX 1000, the offset is
                // 280 and x is 720, so the panel's right edge lands at 1020, marginRight past the
                // anchor; y is anchorTopY plus offsetY.
                int adjustOffsetX = width - marginRight;
                setPosition(anchorLeftX - adjustOffsetX, anchorTopY + offsetY);
                // Applies the new position to the shown window.
                refresh();
            }
        });
    }

    @Override
    protected String getTag() {
        return "LivePanelFloatingWindow";
    }
}
