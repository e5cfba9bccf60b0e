package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

/**
 * 轮询时间间隔监听器
 */
public interface IntervalCallback {
    /**
     * Both calls report the old and new poll interval.
     */
    public void onIntervalSet(int oldInterval, int newInterval);

    void onIntervalChanged(int oldInterval, int newInterval);
}
