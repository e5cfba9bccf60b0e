/*
 * Plain holder for a filter's name, its payload and its time range; enabled has no setter here, so
 * both getters return true.
 */
package com.valravan.videorecording.screen.recorder.media.filter.config;

import android.util.Pair;

public class FilterConfig<T> {
    private boolean enabled = true;

    public String filterName;

    public T value;
    public Pair<Long, Long> timeRange;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return enabled;
    }

}
