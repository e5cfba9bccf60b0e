/*
 * Shared flag that starts true only when some goal is enabled and the prefs do not report both
 * goals over the screen.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

public class LiveStateFlag extends ObservableFlag {
    private static volatile LiveStateFlag instance = new LiveStateFlag();

    private LiveStateFlag() {
        super();
    }

    public static LiveStateFlag getInstance() {
        return instance;
    }

    @Override
    public boolean initialState() {
        return !LiveToolsPrefs.isBothGoalsOverScreen() && LiveToolsPrefs.isAnyGoalEnabled();
    }
}
