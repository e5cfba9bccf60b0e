/*
 * Turns each dispatched goal event into analytics reports. Type 0 logs a donation success plus
 * whether the secondary viewer display is on ("suc") or off ("close"). Type 1 logs a subscription
 * success. Any other type, such as 3, reports nothing.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingSecondary;

public class LiveGoalAnalyticsListener implements LiveGoalInfoListener {

    @Override
    public void onGoalInfo(LiveGoalInfo info) {
        if (info.getType() == 0) {
            LiveEventReporter.reportBroadcasterRecSuccess("donation");
            if (LiveSettingSecondary.getInstance().isSecondaryEnabled()) {
                LiveEventReporter.reportViewerShowDonation("suc");
            } else {
                LiveEventReporter.reportViewerShowDonation("close");
            }
        } else if (info.getType() == 1) {
            LiveEventReporter.reportBroadcasterRecSuccess("subscription");
        }
    }
}
