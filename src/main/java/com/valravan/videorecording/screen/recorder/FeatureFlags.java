package com.valravan.videorecording.screen.recorder;

/**
 * The application's feature flags, fixed at build time. This is a release build: the debug
 * flags are off and every feature the code holds is on.
 */
public final class FeatureFlags {
    public static final Boolean legacyWelcome = false;
    public static final Boolean permissionGuide = true;
    public static final Boolean quitBroadcast = true;
    public static final Boolean finishWelcome = true;

    /** Debug output and checks. */
    public static final Boolean DEBUG = false;
    /** Debug build: extra logging of the recorder. */
    public static final Boolean featureA = false;
    /** Picks the second set of data-pipe categories. */
    public static final Boolean featureB = false;
    /** The tip to stream in sync with the partner app, on the multicast screen. */
    public static final Boolean featureD = true;
    public static final Boolean usaSyncMsgEnabled = true;
    /** Sharing ranks apps for users outside China. */
    public static final Boolean isOverseas = true;
    public static final Boolean liveSupported = true;
    public static final Boolean liveSelectEnabled = true;
    public static final Boolean rateGuideEnabled = true;
    public static final Boolean subscribeGuideEnabled = true;
}
