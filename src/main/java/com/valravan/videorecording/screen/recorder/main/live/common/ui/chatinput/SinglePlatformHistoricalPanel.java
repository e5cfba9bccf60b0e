/*
 * Builds a slide-out panel for a single platform that shows a comment count between a left and a
 * right arrow icon. createViews reads the button sizes and offsets, and refreshViews uses them to
 * place the panel at the left in portrait or at the right in landscape. updateArrowsAndCount sets
 * which arrow and whether the count are visible from the expanded flag, and it runs on bind, on
 * orientation change and when a slide ends. No state object is passed to the base class.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.chatinput;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class SinglePlatformHistoricalPanel extends LivePanelWindow {
    private TextView countsText;
    private int closeSize;
    private int buttonSize;
    private ImageView leftIcon;
    private ImageView rightIcon;

    public SinglePlatformHistoricalPanel(Context context) {
        // No state is passed to the base class, because this panel does not depend on platform
        // selection.
        super(context, null);
    }

    @Override
    protected void createViews() {
        closeSize = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_close_size);
        buttonSize = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_panel_button_size);
        openPosition = context.getResources().getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_window_x) - buttonSize;
        panelSize = context.getResources().getDimensionPixelOffset(
                com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_window_y);
        panelMargin = SystemUtils.getStatusBarHeight(context);
        // The handle width is fixed here once; it is the part of the panel left on screen when
        // collapsed.
        handleWidth = closeSize + buttonSize;
    }

    @Override
    protected ViewGroup createPanelView() {
        LinearLayout panel = (LinearLayout) LayoutInflater.from(context)
                .inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_historical_comment_panel, null);
        countsText = (TextView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.live_comment_counts_horizontal);
        leftIcon = (ImageView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.live_historical_comment_icon_horizontal_left);
        rightIcon = (ImageView) panel.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.live_historical_comment_icon_horizontal_right);
        panel.setOnClickListener(this);
        // The count shows zero until setCommentCount is called with a real value.
        setCommentCount(0);
        return panel;
    }

    @Override
    protected void bindListeners() {
        updateArrowsAndCount();
    }

    /**
     * Expansion changes need no extra work for this panel.
     */
    @Override
    protected void onExpandedChanged(boolean expanded) {

    }

    @Override
    public void setCommentCount(int counts) {
        // The int is turned into a String and placed into the shared count format string resource.
        countsText.setText(context.getString(
                com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_comment_counts, String.valueOf(counts)));
    }

    @Override
    protected void refreshViews() {
        if (portrait) {
            // When collapsed in portrait, the panel slides left off screen, leaving only
            // handleWidth pixels (close plus button) visible as a handle.
            setPositionX(expanded ? openPosition : -getWidth() + handleWidth);
            setPositionY(SystemUtils.getScreenHeight(context) - getHeight() - panelSize);
        } else {
            // In landscape the expanded x is the screen width minus the comment box width, both
            // button sizes and panelSize.
            landscapeOpenPosition = SystemUtils.getScreenWidth(context)
                    - context.getResources().getDimensionPixelOffset(
                            com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_comment_box_width)
                    - buttonSize - panelSize - closeSize;
            // A collapsed landscape panel keeps handleWidth pixels at the right edge; for example,
            // a screen width of 1920 and a handle of 120 give x = 1800.
            setPositionX(expanded ? landscapeOpenPosition : SystemUtils.getScreenWidth(context) - handleWidth);
            setPositionY(panelMargin);
        }
    }

    @Override
    protected void onPortraitChanged(boolean portrait) {
        // The arrow sides depend on orientation, so visibility is recomputed whenever orientation
        // changes.
        updateArrowsAndCount();
    }

    @Override
    protected void onSlideEnded(boolean collapsed) {
        updateArrowsAndCount();
    }

    /**
     * Shows the arrow on the side the panel can move toward: left in portrait-expanded, right in
     * landscape-expanded. The count is visible only while expanded.
     */
    private void updateArrowsAndCount() {
        if (portrait) {
            leftIcon.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            rightIcon.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
        } else {
            leftIcon.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
            rightIcon.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        }
        // The count text keeps its space while hidden because INVISIBLE is used, so the layout
        // width stays the same.
        countsText.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    protected String getTag() {
        // Returns a fixed tag naming this panel class.
        return "SinglePlatformHistoricalPanel";
    }

}
