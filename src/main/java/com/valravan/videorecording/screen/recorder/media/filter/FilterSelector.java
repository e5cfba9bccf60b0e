/*
 * Decides whether its single FilterConfig applies at a given time. Times are measured from the
 * first non-negative time it receives, so the config's time range is relative to that first call.
 */
package com.valravan.videorecording.screen.recorder.media.filter;

import com.valravan.videorecording.screen.recorder.media.filter.config.FilterConfig;

public class FilterSelector {
    private FilterConfig config;
    private long startTime;



    public FilterSelector(FilterConfig config) {
        this.config = config;
        this.startTime = -1;
    }


    public FilterConfig selectAt(long time) {
        if (time < 0) {
            return null;
        }
        // The first non-negative time fixes the origin; a negative time returns null and leaves
        // the origin unset. With an origin of 5000 and a range of (0, 2000), time 6500 gives 1500
        // and returns the config, while 7200 gives 2200 and returns null.
        if (startTime < 0) {
            startTime = time;
        }
        if (this.config.timeRange == null) {
            return null;
        }
        long layerTime = time - startTime;
        // Both ends are inclusive. Both values of timeRange must be non-null, or this
        // throws.
        return layerTime >= ((Long) this.config.timeRange.first).longValue() && layerTime <= ((Long) this.config.timeRange.second).longValue() ? this.config : null;
    }

    /**
     * Reports only the config's enabled flag, whatever selectAt would return.
     */
    public boolean isEnabled() {
        return this.config.isActive();
    }
}
