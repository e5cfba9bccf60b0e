/*
 * Static front end for the donation rank overlay. It owns at most one DonationRankWindow and
 * forwards rank lists from the overlay package's DonationRankManager singleton into it. start
 * builds and shows the window before subscribing, so the first update has somewhere to go. stop
 * unsubscribes and drops the window, so the next start builds a new one. Orientation is kept
 * statically and applied whenever a window is created or made visible.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.widget;

import android.content.res.Configuration;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;

import java.util.List;

public class DonationRankManager {
    private static int orientation = Configuration.ORIENTATION_PORTRAIT;
    private static DonationRankWindow rankWindow;

    private static com.valravan.videorecording.screen.recorder.main.donation.overlay.DonationRankManager.RankListener rankListener = rankList -> onRankUpdate(rankList);

    public static void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
        if (rankWindow != null) {
            rankWindow.setOrientation(orientation);
        }
    }

    /**
     * A repeated start reuses the window, but it adds the same listener again. The rank is then
     * fetched, and each donation pushed during the live joins it.
     */
    public static void start() {
        ensureWindow();
        rankWindow.show();
        com.valravan.videorecording.screen.recorder.main.donation.overlay.DonationRankManager.getInstance()
                .addListener(rankListener);
        com.valravan.videorecording.screen.recorder.main.donation.overlay.DonationRankManager.getInstance().start();
    }

    private static void onRankUpdate(List<LiveGoalInfo> rankList) {
        // Updates that arrive after stop, when no window exists, are dropped.
        if (rankWindow != null) {
            rankWindow.setRankList(rankList);
        }
    }


    public static void setRankVisible(boolean enable) {
        if (rankWindow != null) {
            // Reapplies the position for the current orientation before changing visibility.
            rankWindow.setOrientation(orientation);
            rankWindow.setRankVisible(enable);
        }
    }

    public static void stop() {
        com.valravan.videorecording.screen.recorder.main.donation.overlay.DonationRankManager.getInstance().stop();
        com.valravan.videorecording.screen.recorder.main.donation.overlay.DonationRankManager.getInstance()
                .removeListener(rankListener);
        if (rankWindow != null) {
            rankWindow.dismiss();
            // Clearing the reference lets ensureWindow create a fresh window on the next start.
            rankWindow = null;
        }
    }

    private static void ensureWindow() {
        if (rankWindow == null) {
            rankWindow = new DonationRankWindow(DuRecorderApplication.getAppContext());
            // A new window takes the last known orientation right away.
            rankWindow.setOrientation(orientation);
        }
    }
}
