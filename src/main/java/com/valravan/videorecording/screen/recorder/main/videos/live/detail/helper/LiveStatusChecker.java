package com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeStreamConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBroadcastInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.media.util.MessagePoller;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * Polls the live info for one video and reports its viewer or view count to the listener on the
 * main thread, until the broadcast is no longer live or the checker is stopped.
 */
public class LiveStatusChecker {

    private Listener mListener;
    private MessagePoller mTimer;
    private MessagePoller.PollTask mCheckTask;
    private String videoId;

    public LiveStatusChecker(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Returns whether polling should stop: false when no info came back or the broadcast is still
     * live, true once it is not.
     */
    private boolean checkStatus() {
        LiveBroadcastInfo liveBroadcastInfo = YouTubeStreamConfig.getLiveInfo(videoId);
        if (liveBroadcastInfo == null) {
            Logger.error("LiveStatusChecker", "video info is null");
            return false;
        }
        // A missing count is sent as "0" so the listener always gets a non-null string.
        final String viewCount = liveBroadcastInfo.viewCount == null ? Integer.toString(0) : liveBroadcastInfo.viewCount.toString();
        final String viewerCount = liveBroadcastInfo.viewerCount == null ? Integer.toString(0) : liveBroadcastInfo.viewerCount.toString();
        final boolean isLive = liveBroadcastInfo.liveFlag != 0;
        if (mListener != null) {
            // The poll runs off the main thread, so the callback is posted to keep listener code
            // on the UI thread.
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onStatusChanged(isLive ? viewerCount : viewCount, isLive);
                }
            });
        }
        return !isLive;
    }

    public void start() {
        if (mTimer == null) {
            mTimer = new MessagePoller();
        }
        if (mCheckTask == null) {
            // The interval setting is in seconds and is scaled to milliseconds; for example 30
            // becomes 30000.
            int interval = (int) LiveSettings.getInstance().getOfflineVideoPollInterval() * 1000;
            // The task is built once and reused, so calling start again only reschedules the same
            // task.
            mCheckTask = new MessagePoller.PollTask(interval, 21556) {
                @Override
                public boolean poll(Object data) {
                    return checkStatus();
                }
            };
        }
        mTimer.scheduleOn(mCheckTask, false, false);
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancelOn(mCheckTask, false);
        }
    }

    /**
     * Clears the task along with the poller, so a later start builds both again.
     */
    public void release() {
        if (mTimer != null) {
            mTimer.cancel(mCheckTask);
            mTimer.release();
            mTimer = null;
            mCheckTask = null;
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        /**
         * @param count the viewers now while live, else the views
         * @param living whether the broadcast is live
         */
        void onStatusChanged(String count, boolean living);
    }
}
