/*
 * Keeps the live-enabled flag in LiveSettings and a live level in LiveToolsPrefs. Turning the flag
 * on is refused while the level is above zero.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state;

import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

public class YoutubeLiveHelper {
    public static boolean isLiveEnabled() {
        return LiveSettings.getInstance().isSmartRegionGuardEnabled();
    }

    public static void setLiveEnabled(boolean isEnabled) {
        // With a level of 0.5, setLiveEnabled(true) does nothing, but setLiveEnabled(false) is
        // always stored.
        if (isEnabled && getLiveLevel() > 0) {
            return;
        }
        LiveSettings.getInstance().setSmartRegionGuardEnabled(isEnabled);
    }

    public static void setLiveLevel(float level) {
        LiveToolsPrefs.setTgv(level);
    }

    public static float getLiveLevel() {
        return LiveToolsPrefs.getTgv();
    }
}
