/*
 * Tells whether the device screen is interactive, through PowerManager.isInteractive.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Checks on the screen that recording depends on.
 */
public class ScreenPermissionChecker {

    /**
     * Whether the screen is on and interactive; an unknown power service counts as on, so
     * recording is not paused for it.
     */
    public static boolean isScreenOn(Context context) {
        // getSystemService can return null, which the next line treats as a screen that is on.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager == null || powerManager.isInteractive();
    }
}
