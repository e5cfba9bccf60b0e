/*
 * Declares four paired on/off setting groups, a forced flag and a pause-readiness check; the three
 * classes below implement it as singletons over LiveToolsPrefs.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting;

public interface LiveSetting {
    void setPrimaryEnabled(boolean enabled);

    void setSecondaryEnabled(boolean enabled);

    boolean isForced();

    void setTertiaryEnabled(boolean enabled);

    boolean isPrimaryEnabled();

    void setQuaternaryEnabled(boolean enabled);

    boolean isSecondaryEnabled();

    boolean isTertiaryEnabled();

    boolean isPlatformReady(boolean isMulticast);

    boolean isQuaternaryEnabled();
}
