/*
 * Floating goal bar built around a LiveGoalViewGroup whose style comes from the live language
 * version. The view can collapse, and the window then shrinks to the arrow width: in height for
 * the subscribe style, in width otherwise. It grows back to wrap content when opened. Updates,
 * show, dismiss and repositioning are all posted to the main thread, so window and view changes
 * happen there whichever thread calls them.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidnetworking.R;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.GoalLayoutConstants;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

public class LiveGoalWindow extends FloatingWindow {

    private final LiveGoalViewGroup goalView;
    private final int offset;
    private volatile int orientation;

    public LiveGoalWindow(Context context) {
        super(context);
        // Collapsed size: the width of the goal arrow in pixels, taken from the dimension
        // resource.
        offset = context.getResources().getDimensionPixelOffset(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_goal_arrow_width);
        // Read once at construction, so a later language change does not switch the collapse
        // direction of an existing window.
        boolean isSubscribeType = GoalLayoutConstants.isSubscribeType(LiveSettings.getInstance().getLanguageVersion());
        goalView = new LiveGoalViewGroup(context);
        goalView.setStyle(LiveSettings.getInstance().getLanguageVersion());
        goalView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(goalView);
        // Each toggle is reported. Then only the axis that the style collapses along is resized,
        // and refresh applies the new size.
        goalView.setStateChangeListener(isGoalOpen -> {
            LiveEventReporter.reportGoalBarToggle(isGoalOpen);
            if (isSubscribeType) {
                if (isGoalOpen) {
                    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    setHeight(offset);
                }
            } else {
                if (isGoalOpen) {
                    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    setWidth(offset);
                }
            }
            refresh();
        });
        // Starts expanded, sized to its content.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void updateProgress(int type, String target, String current, int progress) {
        ThreadUtils.runOnMainThread(() -> {
            Logger.info("LiveGoalFloatingWindow", "update");
            // Progress is clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
            goalView.updateGoal(type, target, current, Math.max(Math.min(progress, 100), 0));
        });
    }

    @Override
    public void show() {
        // Posted to the main thread, where every other change to this window is also made.
        ThreadUtils.runOnMainThread(() -> super.show());
    }

    @Override
    public void dismiss() {
        ThreadUtils.runOnMainThread(() -> {
            Logger.info("LiveGoalFloatingWindow", "dismiss");
            super.dismiss();
        });
    }

    @Override
    protected String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * Uses the same fractional scheme as DonationRankWindow, with the goal rects. A landscape rect
     * with left 0.5 and top 0.1 on a 2340x1080 display gives x = 1170 and y = 108.
     */
    public void setOrientation(int orientation) {
        ThreadUtils.runOnMainThread(() -> {
            // Stored on the main thread together with the position it produces.
            this.orientation = orientation;
            Point point = SystemUtils.getRealDisplaySize(DuRecorderApplication.getAppContext());
            int x;
            int y;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                RectF rectF = LiveToolsPrefs.getGoalPortraitRect(false);
                x = (int) (rectF.left * Math.min(point.x, point.y));
                y = (int) (rectF.top * Math.max(point.x, point.y));
            } else {
                RectF rectF = LiveToolsPrefs.getGoalLandscapeRect(false);
                x = (int) (rectF.left * Math.max(point.x, point.y));
                y = (int) (rectF.top * Math.min(point.x, point.y));
            }
            setPosition(x, y);
            refresh();
        });
    }
}
