package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * Polls the viewer count of a Facebook live video at an interval read from FacebookPrefs. Each
 * poll keeps the latest valid count, and onPollFinished passes it to the target on the main thread
 * only when it has changed. dispose resets both counts to zero.
 */
public class ViewerCountPoller extends IntervalPoller {
    private FacebookLiveSession session;
    protected int lastCount = 0;
    protected int currentCount = 0;

    public ViewerCountPoller(FacebookLiveSession session) {

        this.session = session;
        long intervalSeconds = FacebookPrefs.getInstance().getLiveCheckInterval();
        Logger.info("blpr", "Facebook viewer poll interval:" + intervalSeconds + "s.");
        // The preference is in seconds and the interval in milliseconds, so a value of 10 gives
        // 10000.
        this.interval = intervalSeconds * 1000;
    }

    @Override
    protected void poll() {
        int count = FacebookApi.getViewerCount(this.session.getLiveVideoId());
        // A failed fetch keeps the previous count, so listeners are not told of a false drop.
        if (count >= 0) {
            this.currentCount = count;
        }
        Logger.info("blpr", "facebook mCurViewCount: " + this.currentCount);
    }

    @Override
    protected void onPollFinished() {
        // Only changes are posted: polls of 5, 5 and 7 post 5 and then 7. lastCount starts at 0,
        // so a first count of 0 is never posted.
        if (this.lastCount != this.currentCount) {
            this.lastCount = this.currentCount;
            this.postCount(this.lastCount);
        }
    }

    private void postCount(final int count) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The target is checked on the main thread, when the post runs, not when it was
                // queued.
                if (ViewerCountPoller.this.target != null) {
                    ((IntervalCallback) ViewerCountPoller.this.target).onAudienceCount(count, 2);
                }
            }
        });
    }

    @Override
    public void dispose() {
        this.lastCount = 0;
        this.currentCount = 0;
    }

    public int getLastCount() {
        return this.lastCount;
    }

    @Override
    public String getSourceUrl() {
        // The last posted count, passed to FormatUtils.formatOneDecimal.
        return FormatUtils.formatOneDecimal(this.lastCount);
    }
}
