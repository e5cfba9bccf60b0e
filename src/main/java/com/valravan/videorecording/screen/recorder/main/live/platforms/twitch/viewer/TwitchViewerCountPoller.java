/*
 * Fetches the Twitch viewer count for the configured live on each IntervalPoller tick and reports
 * only changed values to the target. The constructor reads the check interval from
 * TwitchLiveSettings. poll cancels earlier requests tagged "blpr" and asks TwitchApi for the
 * count, using the RTMP server from LiveConfig. countListener stores each answer, and on a change
 * updateViewerCount posts it to the UI thread. viewerCount and lastCount are shared by the
 * callback and the getters, and dispose resets both to -1.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.viewer;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * Polls the Twitch viewer count at a configured interval and pushes changes to the UI target.
 */
public class TwitchViewerCountPoller extends IntervalPoller {
    /**
     * -1 means no count yet; dispose sets it back to this value.
     */
    protected int viewerCount = -1;
    /**
     * The last value sent to the target; because it starts at -1, the first answer always counts
     * as a change, even a count of 0.
     */
    protected int lastCount = -1;
    private LiveConfig liveController;
    private TwitchApi.ViewerCountCallback countListener = new TwitchApi.ViewerCountCallback() {
        @Override
        public void onViewerCount(int count) {
            // Stored on every answer, changed or not, while the target hears only about changes.
            viewerCount = count;
            // The UI is updated only when the count changes, so identical repeated polls cause no
            // redraw.
            if (lastCount != viewerCount) {
                lastCount = viewerCount;
                updateViewerCount(lastCount);
            }

            Logger.info("blpr", "twitch view count = " + viewerCount);
        }

        @Override
        public void onError(int errorType, VolleyError error) {
            // Errors are only logged; both counts keep their last values.
            Logger.info("blpr", "obtain viewer counts error.");
        }
    };

    public TwitchViewerCountPoller(LiveConfig provider) {
        liveController = provider;
        long intervalSeconds = TwitchLiveSettings.getInstance().getCheckInterval();
        Logger.info("blpr", "Twitch viewer poll interval:" + intervalSeconds + "s.");
        // The setting is in seconds and interval is in milliseconds: 30 becomes 30000.
        interval = intervalSeconds * 1000;
    }

    @Override
    protected void poll() {
        // The previous poll is cancelled first, so slow responses cannot pile up or arrive out of
        // order.
        TwitchRequestManager.cancelRequests("blpr");
        // The "blpr" tag given here is what cancelRequests matches on the next poll.
        TwitchApi.getViewerCount(liveController.getRtmpServer(), "blpr", countListener);
    }

    @Override
    protected void onPollFinished() {
        Logger.info("blpr", "notifyResult");
    }

    @Override
    public void dispose() {
        // Both go back to -1, so after dispose the next answer is reported even if it equals the
        // old count.
        viewerCount = -1;
        lastCount = -1;
    }

    private void updateViewerCount(final int count) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the callback may run on a network thread; the
                // target is checked there since it can be cleared in between.
                if (target != null) {
                    ((IntervalCallback) target).onAudienceCount(count, 3);
                }
            }
        });
    }

    public int getLastCount() {
        return lastCount;
    }

    @Override
    public String getSourceUrl() {
        // Before the first result this formats -1.
        return FormatUtils.formatOneDecimal(lastCount);
    }
}
