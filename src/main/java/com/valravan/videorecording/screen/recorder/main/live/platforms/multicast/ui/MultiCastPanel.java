/*
 * Drives the floating overlay of a live stream sent to YouTube, Facebook and Twitch at once. The
 * floating menu's expand listener shows or hides an audience window placed beside the menu, and
 * the comment options view lets the user filter comments per platform. Lifecycle callbacks start
 * and stop two providers taken from LiveManager, each handed this fragment. The overridden
 * setPlatform* methods take counts and statuses keyed by platform codes 1, 2 and 3. Per-platform
 * audience counts are cached here so the menu can show their sum.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui;

import android.content.Context;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput.LivePanelWindow;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput.MultiPlatformHistoricalPanel;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.window.AudienceFloatingWindow;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floating.LiveFloatingMenu;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.poller.MulticastController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller.MultiLiveStatusController;

public class MultiCastPanel extends BaseLiveFragment {
    /**
     * Built in createPanel and null until then, which is why setPlatformCommentCount checks it
     * first.
     */
    private MultiPlatformHistoricalPanel optionsView;
    /**
     * Audience window, created once in onStart and reused on later starts; while it is null, the
     * count and status setters return early.
     */
    private AudienceFloatingWindow panel;
    private MulticastState presenter;
    /**
     * Last accepted audience count per platform, starting at 0; getTotalCount sums these for the
     * floating menu.
     */
    private int youtubeCount;
    private int facebookCount;
    private int twitchCount;

    public MultiCastPanel(MulticastState state) {
        this.presenter = state;
    }

    @Override
    protected LivePanelWindow createPanel(Context context) {
        MultiPlatformHistoricalPanel optionsView = new MultiPlatformHistoricalPanel(context, presenter);
        optionsView.setToggleListener(platformListener);
        // Kept so setPlatformCommentCount can reach the view after it is handed back to the
        // caller.
        this.optionsView = optionsView;
        return optionsView;
    }

    @Override
    protected void onShow() {
    }

    @Override
    public void setPlatformCommentCount(int value, int platform) {
        // Counts can arrive before createPanel has built the options view, so they are dropped
        // until then.
        if (optionsView == null) return;
        if (platform == 1) {
            optionsView.setYtbCommentCount(value);
        } else if (platform == 2) {
            optionsView.setFbCommentCount(value);
        }else if (platform == 3) {
            optionsView.setTwitchCommentCount(value);
        }
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);

        // Expanding or collapsing the menu now goes to toggleListener; in this mode the menu shows
        // its arrow and hides its comment and state icons.
        floatingMenu.setExpandListener(toggleListener);
        floatingMenu.clearBlockingFlags();
        floatingMenu.setArrowVisibility(View.VISIBLE);
        floatingMenu.setCommentVisibility(View.GONE);
        floatingMenu.setStateImageVisibility(View.GONE);

        if (panel == null) {
            panel = new AudienceFloatingWindow(context, presenter);
        }

        // If the menu is already expanded when this starts, the window is shown now so it matches
        // the menu.
        if (floatingMenu.isExpanded()) {
            updateLayout();
        }

        // The cast requires any data provider set in LiveManager to be a
        // MultiLiveStatusController; it runs from here until onStop.
        MultiLiveStatusController dataProvider = (MultiLiveStatusController) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.start(this);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        // updateLayout does nothing while the window is showing, so it is dismissed first;
        // together the two calls re-place and re-show it at the menu's current position.
        if (panel != null && panel.isShowing()) {
            hidePanel();
            updateLayout();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The comment service runs from attach to detach, unlike the data provider, which runs
        // from start to stop; the cast requires it to be a MulticastController.
        MulticastController commentProvider = (MulticastController) LiveManager.getCommentService();
        if (commentProvider != null) {
            commentProvider.start(this);
        }
    }

    @Override
    public void onDetach(Context context) {
        super.onDetach(context);
        MulticastController commentProvider = (MulticastController) LiveManager.getCommentService();
        if (commentProvider != null) {
            commentProvider.stop();
        }
    }

    @Override
    protected void onCommentsShown(boolean shown) {

    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        // The window is dismissed before the data provider stops, so no audience window stays up
        // after stop.
        hidePanel();
        MultiLiveStatusController dataProvider =
                (MultiLiveStatusController) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.stop();
        }
    }

    private LiveFloatingMenu.ExpandListener toggleListener = new LiveFloatingMenu.ExpandListener() {
        @Override
        public void onExpandChanged(boolean isExpanded) {
            // An expand places and shows the window and a collapse dismisses it; each change is
            // also reported with the new state.
            if (isExpanded) {
                updateLayout();
            } else {
                hidePanel();
            }
            MulticastEventReporter.reportFloatStatusInfoClick(isExpanded);
        }
    };

    private void updateLayout() {
        // Without a menu or window there is nothing to place; while the window is already showing
        // it is left where it is and not shown again.
        if (floatingMenu == null || panel == null || panel.isShowing()) return;

        // menuWidth holds the menu's x position, not a width; the left-half branch uses it as the
        // window's x.
        int menuWidth = floatingMenu.getPositionX();
        int menuY = floatingMenu.getPositionY();
        int menuHeight = floatingMenu.getViewHeight();

        // In the left half the window opens below the menu from its left edge; otherwise its right
        // edge lines up with the menu's, so it stays on screen.
        if (floatingMenu.isInLeftHalf()) {
            // Example: a menu at x 40, y 300 with height 60 puts the window at (40, 360).
            panel.setPosition(menuWidth, menuY + menuHeight);
        } else {
            int menuViewWidth = floatingMenu.getViewWidth();
            panel.alignAboveAnchor(menuViewWidth, menuHeight, menuWidth, menuY);
        }

        panel.show();
    }

    private void hidePanel() {
        if (panel != null && panel.isShowing()) {
            panel.dismiss();
        }
    }

    /**
     * Platform codes follow setPlatformCommentCount: 1 YouTube, 2 Facebook, 3 Twitch. Reporting
     * happens even when no comment window exists.
     */
    private MultiPlatformHistoricalPanel.PlatformToggleListener platformListener = (platform, selected) -> {
        // Codes other than 1, 2 and 3 neither change the comment filter nor report anything.
        switch (platform) {
            case 1:
                if (commentWindow != null) commentWindow.setYoutubeEnabled(selected);
                MulticastEventReporter.reportCommentFilterClick("youtube", selected);
                break;
            case 2:
                if (commentWindow != null) commentWindow.setFacebookEnabled(selected);
                MulticastEventReporter.reportCommentFilterClick("facebook", selected);
                break;
            case 3:
                if (commentWindow != null) commentWindow.setTwitchEnabled(selected);
                MulticastEventReporter.reportCommentFilterClick("twitch", selected);
                break;
        }
    };

    @Override
    public void setPlatformAudienceCount(int count, int platform) {
        // Unknown platform codes are ignored here, as in setPlatformStatus and
        // setPlatformCommentCount.
        if (platform == 1) {
            setYoutubeCount(count);
        } else if (platform == 2) {
            setFacebookCount(count);
        }else if (platform == 3) {
            setTwitchCount(count);
        }
    }

    @Override
    public void setPlatformStatus(int status, int platform) {
        if (platform == 1) {
            setYoutubeChecked(isValidPlatform(status));
        } else if (platform == 2) {
            setFacebookChecked(isValidPlatform(status));
        }else if (platform == 3) {
            setTwitchChecked(isValidPlatform(status));
        }
    }

    public void setYoutubeCount(int count) {
        // Counts that arrive before onStart builds the window are dropped without being stored.
        if (floatingMenu == null || panel == null) return;
        // Negative or unchanged counts are skipped, so the menu total is refreshed only on a real
        // change. Example: with YouTube 10, Facebook 5 and Twitch 0, a YouTube count of 12 sets
        // the menu to 17.
        if (count >= 0 && youtubeCount != count) {
            youtubeCount = count;
            panel.setYtbAudienceCount(youtubeCount);
            floatingMenu.setAudienceCount(getTotalCount());
        }
    }

    public void setFacebookCount(int count) {
        if (floatingMenu == null || panel == null) return;
        if (count >= 0 && facebookCount != count) {
            facebookCount = count;
            panel.setFbAudienceCount(facebookCount);
            floatingMenu.setAudienceCount(getTotalCount());
        }
    }

    public void setTwitchCount(int count) {
        if (floatingMenu == null || panel == null) return;
        if (count >= 0 && twitchCount != count) {
            twitchCount = count;
            panel.setTwitchAudienceCount(twitchCount);
            floatingMenu.setAudienceCount(getTotalCount());
        }
    }

    public void setYoutubeChecked(boolean checkedStatus) {
        // Status changes that arrive before onStart builds the window are dropped.
        if(panel == null) return;
        panel.setYtbStatus(checkedStatus);
    }

    public void setFacebookChecked(boolean checkedStatus) {
        if(panel == null) return;
        panel.setFbStatus(checkedStatus);
    }

    public void setTwitchChecked(boolean checkedStatus) {
        if(panel == null) return;
        panel.setTwitchStatus(checkedStatus);
    }

    private int getTotalCount() {
        return youtubeCount + facebookCount + twitchCount;
    }

    // statuses 1 and 2 count as checked
    private boolean isValidPlatform(int status) {
        // Example: status 0 or 3 gives false, so that platform shows as unchecked.
        return (status >= 1 &&
                status <= 2);
    }
}
