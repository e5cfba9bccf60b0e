package com.valravan.videorecording.screen.recorder.config;

/**
 * Mirrors the application-level feature flags.
 */
public class FeatureFlags {

    public static final boolean recorderFlagA = com.valravan.videorecording.screen.recorder.FeatureFlags.featureA;

    public static final boolean recorderFlagB = com.valravan.videorecording.screen.recorder.FeatureFlags.featureB;
}
