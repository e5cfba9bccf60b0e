package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

/**
 * 轮询时间间隔监听器
 */
public interface IntervalCallback {
    /**
     * The audience count and the live status of a platform (1 YouTube, 2 Facebook, 3 Twitch).
     */
    public void onAudienceCount(int count, int platform);

    void onPlatformStatus(int status, int platform);
}
