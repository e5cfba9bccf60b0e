package com.valravan.videorecording.screen.recorder.config;

/**
 * Mirrors the application-level feature flags.
 */
public class FeatureFlags {

    public static final boolean recorderFlagA = com.valravan.videorecording.screen.recorder.FeatureFlags.featureA;

    public static final boolean recorderFlagB = com.valravan.videorecording.screen.recorder.FeatureFlags.featureB;

    /** Debug output; the same switch under each name that the callers use. */
    public static final boolean DEBUG = com.valravan.videorecording.screen.recorder.FeatureFlags.DEBUG;
    public static final boolean DEBUGGABLE = DEBUG;
    public static final boolean debug = DEBUG;
    public static final boolean debugEnabled = DEBUG;
    public static final boolean debugLog = DEBUG;
    public static final boolean logEnabled = DEBUG;

    /** The production servers, not the test ones. */
    public static final boolean isProduction = !DEBUG;
}
