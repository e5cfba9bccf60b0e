/*
 * Groups private frame-timing counters with their starting values; with no methods, every instance
 * keeps those initial values.
 */
package com.valravan.videorecording.screen.recorder.media.capture;

public class TimingState {
    private long offset = 0;
    private long lastPts = -1;
    private int frameCount = 0;
    private long lastTime = -1;
    private long elapsed = 0;
    private int skipCount = 0;
    private long lastSyncPts = -1;
    private int syncCount = 0;
}
