/*
 * Shared flag that starts true and is set by updatePortrait to whether the given orientation is
 * portrait; listeners fire only on a change.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import android.content.res.Configuration;

public class PortraitFlag extends ObservableFlag {
    private static volatile PortraitFlag instance = new PortraitFlag();

    private PortraitFlag() {
        super();
    }

    public static PortraitFlag getInstance() {
        return instance;
    }

    public static void updatePortrait(int deviceOrientation) {
        instance.setState(deviceOrientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean initialState() {
        return true;
    }
}
