/*
 * Floating, non-focusable, non-touchable window holding a scrolling DonationRankView of ranked
 * donations. Its size is fixed from LiveToolsPrefs at construction. Its position comes from a
 * saved fractional rect for the current orientation. Scrolling runs only between show and dismiss.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.DonationRankView;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.ui.FloatingWindow;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

import java.util.List;

public class DonationRankWindow extends FloatingWindow {

    private final DonationRankView rankView;

    public DonationRankWindow(Context context) {
        super(context);
        // Width and height are read once, and the same values size both the view and the window.
        int windowLandWidth = LiveToolsPrefs.getPanelWidth(context);
        int windowLandHeight = LiveToolsPrefs.getDonationComponentHeight(context);

        rankView = new DonationRankView(context);
        rankView.setTopDonationAreaVisible(LiveToolsPrefs.isTopMaxDonation());
        rankView.setLayoutParams(new FrameLayout.LayoutParams(windowLandWidth, windowLandHeight));
        setContentView(rankView);
        setFocusable(false);
        setTouchable(false);
        setWidth(windowLandWidth);
        setHeight(windowLandHeight);
    }


    @Override
    public void show() {
        super.show();
        // Visibility is re-evaluated on every show, so a change to the secondary setting takes
        // effect the next time the window appears.
        setRankVisible(LiveSettingPrimary.getInstance().isSecondaryEnabled());
        rankView.setScrolling(true);
    }

    public void setRankVisible(boolean visible) {
        // The view is shown only when the caller asks for it and the secondary setting is on; if
        // either is false the view is GONE.
        rankView.setVisibility(visible && LiveSettingPrimary.getInstance().isSecondaryEnabled()
                ? View.VISIBLE : View.GONE);
    }

    public void setRankList(List<LiveGoalInfo> rankList) {
        rankView.setDonations(rankList);
    }

    /**
     * The saved rect holds fractions of the screen. Portrait scales left by the short side and top
     * by the long side, and landscape does the reverse, so the result does not depend on which way
     * the display size is reported. For a 1080x2340 display and a portrait rect with left 0.1 and
     * top 0.2, x = 108 and y = 468.
     */
    public void setOrientation(int orientation) {
        Point point = SystemUtils.getRealDisplaySize(DuRecorderApplication.getAppContext());
        int x;
        int y;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RectF rectF = LiveToolsPrefs.getRankPortraitRect(false);
            x = (int) (rectF.left * Math.min(point.x, point.y));
            y = (int) (rectF.top * Math.max(point.x, point.y));
        } else {
            RectF rectF = LiveToolsPrefs.getRankLocationRect(false);
            x = (int) (rectF.left * Math.max(point.x, point.y));
            y = (int) (rectF.top * Math.min(point.x, point.y));
        }
        setPosition(x, y);
        refresh();
    }

    @Override
    public void dismiss() {
        // Scrolling is stopped before the window is removed.
        rankView.setScrolling(false);
        super.dismiss();
    }

    @Override
    protected String getTag() {
        return getClass().getSimpleName();
    }
}
