/*
 * PollTask subclass for interval polling whose poll, onPollFinished and onReset do nothing unless
 * overridden. Unless a subclass overrides them, a started instance only reschedules empty ticks.
 * Subclasses supply the source URL.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager.PlatformChangeListener;

/**
 * 回调轮询时间间隔的轮询任务
 */
public abstract class IntervalPoller extends PollTask<IntervalCallback> implements PlatformChangeListener {

    public abstract String getSourceUrl();

    @Override
    protected void poll() {

    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onPollFinished() {

    }
}
