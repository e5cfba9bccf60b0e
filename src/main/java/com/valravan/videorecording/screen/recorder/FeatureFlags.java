package com.valravan.videorecording.screen.recorder;

/**
 * Constants not read by the code shown.
 */
public final class FeatureFlags {
    public static final Boolean legacyWelcome = false;
    public static final Boolean permissionGuide = true;
    public static final Boolean quitBroadcast = true;
    public static final Boolean finishWelcome = true;

}
