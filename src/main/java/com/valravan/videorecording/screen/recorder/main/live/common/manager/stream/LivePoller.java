/*
 * Chat poller base over PollTask with PollCallback targets. Subclasses implement the source URL,
 * poll and onPollFinished, while reset does nothing.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager.PlatformChangeListener;

public abstract class LivePoller extends PollTask<PollCallback> implements PlatformChangeListener {

    public abstract String getSourceUrl();

    @Override
    public void onReset() {
    }

    protected abstract void poll();

    protected abstract void onPollFinished();
}
