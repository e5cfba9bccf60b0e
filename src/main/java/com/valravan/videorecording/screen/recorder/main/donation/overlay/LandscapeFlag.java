/*
 * Shared flag that starts false and is set by updateLandscape to whether the given orientation
 * equals landscape; listeners fire only when that value changes.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import android.content.res.Configuration;

public class LandscapeFlag extends ObservableFlag {
    private static volatile LandscapeFlag instance = new LandscapeFlag();

    private LandscapeFlag() {
        super();
    }

    public static LandscapeFlag getInstance() {
        return instance;
    }

    public static void updateLandscape(int deviceOrientation) {
        instance.setState(deviceOrientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean initialState() {
        return false;
    }
}
