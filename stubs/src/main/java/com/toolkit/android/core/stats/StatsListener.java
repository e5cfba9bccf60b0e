package com.toolkit.android.core.stats;

/**
 * Stand-in for the toolkit analytics SDK's event hook.
 */
public interface StatsListener {
    void onEvent(String category, String key, String value);
}
