package com.toolkit.android.core;

/**
 * Stand-in for the toolkit analytics SDK's settings: only the debug flag is kept.
 */
public class SdkConfig {
    private static boolean debug;

    public static void setDebug(boolean debug) {
        SdkConfig.debug = debug;
    }
}
