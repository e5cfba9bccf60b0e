package com.valravan.videorecording.screen.recorder;

/**
 * Build constants of this code's package; this is a release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
