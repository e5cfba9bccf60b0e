/*
 * Shared flag whose starting value is true only when the primary live setting's secondary option
 * is off and the secondary setting's is on; afterwards it changes only through setState.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingSecondary;

public class GoalFlag extends ObservableFlag {
    private static volatile GoalFlag instance = new GoalFlag();

    private GoalFlag() {
        super();
    }

    public static GoalFlag getInstance() {
        return instance;
    }

    @Override
    public boolean initialState() {
        return !LiveSettingPrimary.getInstance().isSecondaryEnabled() &&
                LiveSettingSecondary.getInstance().isSecondaryEnabled();
    }
}
