package com.toolkit.android.core.stats;

/**
 * Stand-in for the toolkit analytics SDK's reporter: it keeps the listener that the SDK's own
 * events would go to; the SDK sends none here.
 */
public class StatsReporter {
    private static StatsListener listener;

    public static void setListener(StatsListener listener) {
        StatsReporter.listener = listener;
    }
}
