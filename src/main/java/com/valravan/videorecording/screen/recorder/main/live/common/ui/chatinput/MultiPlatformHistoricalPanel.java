/*
 * Builds a slide-out panel that shows the combined comment count of the enabled streaming
 * platforms, plus a row of icons that switch each platform on or off. bindListeners reads the
 * MulticastState stored by bindState to decide which icons appear; a null state leaves every
 * platform disabled. createViews reads the dimensions that refreshViews then uses to place the
 * panel for portrait or landscape, expanded or collapsed. Per-platform counts and enabled flags
 * live in fields, and each count setter and icon click recomputes the shown total from only the
 * enabled platforms. Toggles go through the setXxxEnabled methods, which refuse to turn off the
 * last enabled platform and report the change to a PlatformToggleListener.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui.EnableImageView;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class MultiPlatformHistoricalPanel extends LivePanelWindow {

    private TextView countsText;
    private ImageView rightArrow;
    private ImageView leftArrow;
    private EnableImageView ytbChatIcon;
    private EnableImageView fbChatIcon;
    private EnableImageView twitchChatIcon;
    private boolean ytbEnabled;
    private boolean fbEnabled;
    private boolean twitchEnabled;
    /**
     * Pixel sizes of the close and search buttons; their sum is the handle width that stays on
     * screen when the panel is collapsed.
     */
    private int closeButtonSize;
    private int searchButtonSize;
    /**
     * Raw counts are stored even while a platform is disabled, so re-enabling it brings its
     * comments back into the total.
     */
    private int ytbCommentCount;
    private int fbCommentCount;
    private int twitchCommentCount;
    private MulticastState mPlatformState;
    private ViewGroup chatEnableIconContainer;
    private ViewGroup enableIconAndCountContainer;
    private MultiPlatformHistoricalPanel.PlatformToggleListener toggleListener;


    public MultiPlatformHistoricalPanel(Context context, MulticastState platformState) {
        super(context, platformState);
    }

    @Override
    protected void bindState(BaseApiRequest newState) {
        // Other state types are ignored and leave mPlatformState unchanged, which may still be
        // null.
        if (newState instanceof MulticastState) {
            this.mPlatformState = (MulticastState) newState;
        }
    }

    @Override
    protected void initSizes() {
        // Width wraps the inflated content, while height is fixed by a dimension resource.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_height));
    }

    @Override
    protected void createViews() {
        closeButtonSize = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_close_size);
        searchButtonSize = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_button_size);
        // The open x is the comment window x minus one button size; for example, a window x of 200
        // and a button size of 40 give 160.
        openPosition = context.getResources().getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_window_x) - searchButtonSize;
        panelSize = context.getResources().getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_window_y);
        // The status bar height serves as the landscape y, so the panel sits just below the status
        // bar.
        panelMargin = SystemUtils.getStatusBarHeight(context);
    }

    @Override
    protected void refreshViews() {
        if (portrait) {
            handleWidth = closeButtonSize + searchButtonSize;
            // When collapsed, the panel slides left off screen and leaves only handleWidth pixels
            // (close plus search button) visible as a handle.
            setPositionX(expanded ? openPosition : -getPanelWidth() + handleWidth);
            // The bottom edge of the panel sits panelSize pixels above the bottom of the screen.
            setPositionY(SystemUtils.getScreenHeight(context) - getHeight() - panelSize);
        } else {
            handleWidth = closeButtonSize + searchButtonSize ;
            // In landscape the expanded x is the screen width minus the comment box width, both
            // button sizes and panelSize, so the panel sits left of the comment box.
            landscapeOpenPosition = SystemUtils.getScreenWidth(context)
                    - context.getResources().getDimensionPixelOffset(
                            com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_box_width)
                    - closeButtonSize-searchButtonSize - panelSize;
            // When collapsed in landscape, only the two buttons' width stays on screen at the right
            // edge.
            setPositionX(expanded ? landscapeOpenPosition : SystemUtils.getScreenWidth(context) - handleWidth);
            setPositionY(panelMargin);
        }
    }

    @Override
    protected ViewGroup createPanelView() {
        // The layout is inflated with no parent, and the returned root is what the window shows.
        LinearLayout panel = (LinearLayout) LayoutInflater.from(context)
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_multi_live_historical_comment_panel, null);
        countsText = (TextView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.live_comment_counts);
        chatEnableIconContainer = (ViewGroup) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.chat_enable_icon_container);
        ytbChatIcon = (EnableImageView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.ytb_chat_enable_icon);
        fbChatIcon = (EnableImageView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.fb_chat_enable_icon);
        twitchChatIcon = (EnableImageView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.twitch_chat_enable_icon);
        rightArrow = (ImageView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.panel_right_arrow);
        leftArrow = (ImageView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.panel_left_arrow);
        enableIconAndCountContainer = (ViewGroup) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.enable_icon_and_comment_count_container);
        // The panel and the three icons share this as their click listener; onClick tells them
        // apart by view identity, and a click on the panel itself only reaches super.
        panel.setOnClickListener(this);
        ytbChatIcon.setOnClickListener(this);
        fbChatIcon.setOnClickListener(this);
        twitchChatIcon.setOnClickListener(this);
        // The count text starts at zero until a platform reports a count.
        setCommentCount(0);
        return panel;
    }

    @Override
    protected void bindListeners() {
        orderCountAndIcons();
        // updateArrows takes the inverse of expanded, so the arrow shown points the way the panel
        // can move.
        updateArrows(!expanded);
        // Platform ids 1, 2 and 4 are passed to isPlatformEnabled here. The toggle listener reports
        // Twitch as 3, not 4.
        ytbEnabled = mPlatformState != null && mPlatformState.isPlatformEnabled(1);
        fbEnabled = mPlatformState != null && mPlatformState.isPlatformEnabled(2);
        twitchEnabled = mPlatformState != null && mPlatformState.isPlatformEnabled(4);
        // A disabled platform's icon is set to GONE, so it cannot be tapped on from this panel; an
        // enabled one is drawn in its enabled state.
        if (ytbEnabled) {
            ytbChatIcon.applyState(true);
        } else {
            ytbChatIcon.setVisibility(View.GONE);
        }
        if (fbEnabled) {
            fbChatIcon.applyState(true);
        } else {
            fbChatIcon.setVisibility(View.GONE);
        }
        if (twitchEnabled) {
            twitchChatIcon.applyState(true);
        } else {
            twitchChatIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPortraitChanged(boolean portrait) {
        // The RIGHT_OF rules and arrows depend on orientation, so both are redone whenever it
        // changes.
        orderCountAndIcons();
        updateArrows(!expanded);
    }


    @Override
    protected void onSlideEnded(boolean collapsed) {
        // Here the collapsed flag comes straight from the slide, whereas the other callers derive
        // it from !expanded.
        updateArrows(collapsed);
    }

    @Override
    protected void onExpandedChanged(final boolean expanded) {
        // Each change in expansion is reported as a comment-expand click event.
        MulticastEventReporter.reportCommentExpandClick(expanded);
    }

    @Override
    public void setCommentCount(int counts) {
        // The int is turned into a String and placed into the count format string resource.
        countsText.setText(context.getString(
                com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_comment_counts, String.valueOf(counts)));
    }

    /**
     * Swaps the order of the count text and the icon row: in portrait the icons follow the text,
     * in landscape the text follows the icons. Each branch removes the opposite RIGHT_OF rule to
     * avoid a circular dependency between the two views.
     */
    private void orderCountAndIcons() {
        // Both orientations use the same horizontal padding; only the RIGHT_OF rule moves between
        // the two views.
        int padding = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_historical_panel_padding);
        if (portrait) {
            countsText.setPadding(padding, 0, padding, 0);
            RelativeLayout.LayoutParams textLayout = (RelativeLayout.LayoutParams) countsText.getLayoutParams();
            textLayout.removeRule(RelativeLayout.RIGHT_OF);

            RelativeLayout.LayoutParams iconLayout = (RelativeLayout.LayoutParams) chatEnableIconContainer.getLayoutParams();
            iconLayout.addRule(RelativeLayout.RIGHT_OF, countsText.getId());
        } else {
            countsText.setPadding(padding, 0, padding, 0);
            RelativeLayout.LayoutParams textLayout = (RelativeLayout.LayoutParams) countsText.getLayoutParams();
            textLayout.addRule(RelativeLayout.RIGHT_OF, chatEnableIconContainer.getId());

            RelativeLayout.LayoutParams iconLayout = (RelativeLayout.LayoutParams) chatEnableIconContainer.getLayoutParams();
            iconLayout.removeRule(RelativeLayout.RIGHT_OF);
        }
    }

    @Override
    protected void onLayoutReady() {
        // Once layout is ready the panel width is known, so the panel is placed at minus its width
        // and then repositioned by refreshViews, whose collapsed x depends on that width.
        setLayoutNoLimits(-getPanelWidth());
        refreshViews();
        requestRefresh();
    }

    private void updateArrows(boolean collapsed) {
        // In portrait a collapsed panel shows only the right arrow and hides the icons and count;
        // in landscape, where the panel docks at the right edge, the arrows swap sides.
        if (portrait) {
            rightArrow.setVisibility(collapsed ? View.VISIBLE : View.INVISIBLE);
            enableIconAndCountContainer.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
            leftArrow.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
        } else {
            rightArrow.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
            enableIconAndCountContainer.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
            leftArrow.setVisibility(collapsed ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Turns YouTube chat on or off; at least one platform must stay enabled.
     */
    public void setYtbEnabled(boolean enabled) {
        // The change is allowed when enabling, or when another platform stays on; with Facebook
        // and Twitch off, setYtbEnabled(false) only shows the toast and leaves the state
        // unchanged.
        if (enabled || fbEnabled || twitchEnabled) {
            this.ytbEnabled = enabled;
            ytbChatIcon.applyState(enabled);
            if (toggleListener != null) {
                // The listener is told only after the flag and icon have changed; the platform ids
                // used are 1 for YouTube, 2 for Facebook and 3 for Twitch.
                toggleListener.onPlatformToggled(1, enabled);
            }
        } else {
            ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_select_one_platfrom_at_least);
        }
    }

    public void setFbEnabled(boolean enabled) {
        // Same guard as setYtbEnabled, checking YouTube and Twitch.
        if (enabled || ytbEnabled || twitchEnabled) {
            this.fbEnabled = enabled;
            fbChatIcon.applyState(enabled);
            if (toggleListener != null) {
                toggleListener.onPlatformToggled(2, enabled);
            }
        } else {
            ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_select_one_platfrom_at_least);
        }
    }

    public void setTwitchEnabled(boolean enabled) {
        // Same guard, checking Facebook and YouTube.
        if (enabled || fbEnabled || ytbEnabled) {
            this.twitchEnabled = enabled;
            twitchChatIcon.applyState(enabled);
            if (toggleListener != null) {
                toggleListener.onPlatformToggled(3, enabled);
            }
        } else {
            ToastUtil.showToastRes(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_select_one_platfrom_at_least);
        }
    }

    /**
     * Set the YouTube comment count and refresh the shown total.
     *
     * @param count comment count.
     */
    public void setYtbCommentCount(int count) {
        // Unchanged counts are skipped; for a disabled platform the count is stored but the shown
        // total is not redrawn.
        if (ytbCommentCount != count) {
            ytbCommentCount = count;
            if (ytbEnabled) {
                setCommentCount(getEnabledCommentCount());
            }
        }
    }

    /**
     * Set the Facebook comment count and refresh the shown total.
     *
     * @param count comment count.
     */
    public void setFbCommentCount(int count) {
        if (fbCommentCount != count) {
            fbCommentCount = count;
            if (fbEnabled) {
                setCommentCount(getEnabledCommentCount());
            }
        }
    }

    /**
     * Set the Twitch comment count and refresh the shown total.
     *
     * @param count comment count.
     */
    public void setTwitchCommentCount(int count) {
        if (twitchCommentCount != count) {
            twitchCommentCount = count;
            if (twitchEnabled) {
                setCommentCount(getEnabledCommentCount());
            }
        }
    }

    /**
     * Sum of the comment counts of the enabled platforms.
     *
     * @return total comment count
     */
    private int getEnabledCommentCount() {
        // For example, YouTube 5 enabled, Facebook 3 disabled and Twitch 2 enabled give 5 + 2 = 7.
        int count = 0;
        if (ytbEnabled) {
            count += ytbCommentCount;
        }
        if (fbEnabled) {
            count += fbCommentCount;
        }
        if (twitchEnabled) {
            count += twitchCommentCount;
        }
        return count;
    }

    @Override
    public void
    onClick(View view) {
        super.onClick(view);
        if (view == ytbChatIcon) {
            setYtbEnabled(!ytbEnabled);
            // The total is recomputed after the toggle attempt; if the toggle was refused, the
            // flags are unchanged and the same total is redrawn.
            setCommentCount(getEnabledCommentCount());
        } else if (view == fbChatIcon) {
            setFbEnabled(!fbEnabled);
            setCommentCount(getEnabledCommentCount());
        } else if (view == twitchChatIcon) {
            setTwitchEnabled(!twitchEnabled);
            setCommentCount(getEnabledCommentCount());
        }
    }

    public void setToggleListener(MultiPlatformHistoricalPanel.PlatformToggleListener listener) {
        this.toggleListener = listener;
    }

    @Override
    protected boolean shouldDeferLayout() {
        return true;
    }


    /**
     * Receives the platform id passed by the setters (1, 2 or 3) and the new enabled state.
     */
    public interface PlatformToggleListener {
        void onPlatformToggled(int platform, boolean enabled);
    }
}
