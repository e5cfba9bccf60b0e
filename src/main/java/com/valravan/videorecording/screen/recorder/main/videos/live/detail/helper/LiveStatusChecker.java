package com.valravan.videorecording.screen.recorder.main.videos.live.detail.helper;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeStreamConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBroadcastInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.media.util.MessagePoller;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * Polls the live info for one video and reports its start or end time to the listener on the main
 * thread, until the broadcast goes offline or the checker is stopped.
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
     * Returns whether polling should continue: false when no info came back or the broadcast is
     * offline, true while it is still live.
     */
    private boolean checkStatus() {
        LiveBroadcastInfo liveBroadcastInfo = YouTubeStreamConfig.getLiveInfo(videoId);
        if (liveBroadcastInfo == null) {
            Logger.error("LiveStatusChecker", "video info is null");
            return false;
        }
        // A missing time is sent as "0" so the listener always gets a non-null string.
        final String startTime = liveBroadcastInfo.viewCount == null ? Integer.toString(0) : liveBroadcastInfo.viewCount.toString();
        final String endTime = liveBroadcastInfo.viewerCount == null ? Integer.toString(0) : liveBroadcastInfo.viewerCount.toString();
        final boolean isOffLine = liveBroadcastInfo.liveFlag != 0;
        if (mListener != null) {
            // The poll runs off the main thread, so the callback is posted to keep listener code
            // on the UI thread.
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onStatusChanged(isOffLine ? endTime : startTime, isOffLine);
                }
            });
        }
        return !isOffLine;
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
         * @param s the broadcast start / end time
         * @param isOfflineVideo whether the broadcast has gone offline
         */
        void onStatusChanged(String s, boolean isOfflineVideo);
    }
}
