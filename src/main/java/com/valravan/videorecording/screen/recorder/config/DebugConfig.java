/*
 * Mirrors FeatureFlags.DEBUG, read when this class is initialized.
 */
package com.valravan.videorecording.screen.recorder.config;

/**
 * Debug switch of the live and promotion screens; it follows the app's debug flag.
 */
public class DebugConfig {
    public static final boolean DEBUG = FeatureFlags.DEBUG;
}
