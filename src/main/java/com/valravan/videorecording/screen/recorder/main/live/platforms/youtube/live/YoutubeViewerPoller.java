/*
 * Polls YouTube for the broadcast's concurrent viewer count and posts changes to registered
 * callbacks. start and stop keep a count of users: with one user the poller backs off along time
 * windows measured from the first start, and with two or more it polls at the fixed interval from
 * LiveSettings. Each poll stores the latest and highest count, onPollFinished notifies listeners
 * only on change and feeds elapsed time to ViewerCountLogger, and dispose resets this state for
 * the next session.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class YoutubeViewerPoller extends IntervalPoller {
    private BroadcastSettings liveBroadcast;

    protected int notifiedCount = 0;
    protected int viewCount = 0;
    private YouTubeApi apiClient;

    private List<IntervalCallback> listeners;

    /**
     * pollCount counts polls since the last mode change, startCount counts active start calls,
     * lastPollTime is the elapsed-realtime of the first start and delayLevel is the backoff window
     * index.
     */
    private int pollCount;
    private int startCount;
    private long lastPollTime;
    private int delayLevel;

    private int maxViewCount;

    public YoutubeViewerPoller(BroadcastSettings broadcast) {
        apiClient = new YouTubeApi();
        listeners = new ArrayList<>();
        liveBroadcast = broadcast;
    }

    /**
     * Writes the delay into the inherited interval field as well as returning it: backoff timing
     * when isStart is true, else the LiveSettings video interval in seconds times 1000, so 30
     * becomes 30000 ms.
     */
    private long resolvePollDelay(boolean isStart) {
        Logger.info("blpr", "RSET POLL DELAY:" + isStart + " " + pollCount);
        if (isStart) {
            interval = delayFromStart();
        } else {
            long videoInterval = LiveSettings.getInstance().getVideoInterval();
            Logger.info("blpr", "YouTube viewer poll interval:" + videoInterval + "s.");
            interval = videoInterval * 1000;
        }
        return interval;
    }

    @Override
    public void start(IntervalCallback listener) {
        Logger.info("blpr", "startPoll,START COUNT:" + startCount);
        listeners.add(listener);
        // The first start uses backoff timing; while lastPollTime is still 0 (first use or after
        // dispose) delayFromStart gives five minutes, and the start time is recorded only
        // afterwards. A second start switches to the fixed interval; later ones just add their
        // listener.
        if (startCount == 0) {
            pollCount = 0;
            resolvePollDelay(true);
            super.start(listener);
            lastPollTime = SystemClock.elapsedRealtime();
        } else if (startCount == 1) {
            pollCount = 0;
            resolvePollDelay(false);
            refresh();
        }
        startCount++;
    }

    /**
     * This mirrors start. Dropping back to one start restores backoff timing, and reaching
     * zero stops the underlying poller. The count never goes below zero.
     */
    @Override
    public void stop() {
        Logger.info("blpr", "stopPoll,START COUNT:" + startCount);
        if (startCount > 0) {
            startCount--;
        }
        if (startCount == 1) {
            pollCount = 0;
            resolvePollDelay(true);
            refresh();
        } else if (startCount == 0) {
            super.stop();
        }
    }

    private boolean isSingleStart() {
        return startCount == 1;
    }

    // Advances the backoff level and returns the time left until the matching window boundary
    private long computeBackoffDelay(long duration) {
        Logger.info("blpr", "-------------" + delayLevel + "------------------");
        Logger.info("blpr", "get delay:duration:" + duration);
        long left, right, result;
        // At level 0, a duration of 20 minutes lies past [5, 15), so the level rises and the retry
        // finds [15, 35), returning 15 minutes and leaving delayLevel at 2; a duration before the
        // window returns the time up to its start.
        if (delayLevel < 2) {
            left = (long) ((Math.pow(2, delayLevel + 1) - 1) * 5 * 60 * 1000);
            right = (long) ((Math.pow(2, delayLevel + 2) - 1) * 5 * 60 * 1000);
        } else {
            left = (35 + 20 * (delayLevel - 2)) * 60 * 1000L;
            right = (35 + 20 * (delayLevel - 1)) * 60 * 1000L;
        }
        if (duration >= left && duration < right) {
            delayLevel++;
            result = right - duration;
        } else if (duration < left) {
            delayLevel++;
            result = (left - duration);
        } else {
            delayLevel++;
            result = computeBackoffDelay(duration);
        }
        return result;
    }

    private long delayFromStart() {
        if (lastPollTime > 0) {
            long passed = SystemClock.elapsedRealtime() - lastPollTime;
            return computeBackoffDelay(passed);
        } else {
            return 5 * 60 * 1000;
        }
    }

    @Override
    protected void poll() {
        Logger.info("blpr", "poll data:" + isSingleStart() + " " + pollCount);
        // Polls are skipped entirely, without counting, when LiveSettings.isAutoEnterInLiveEnabled
        // is false.
        if (!LiveSettings.getInstance().isAutoEnterInLiveEnabled()) {
            Logger.info("blpr", "user refuse auth offline access.");
            return;
        }
        // In single-user mode the first poll after a mode change skips the network call but still
        // counts, so fetching starts from the second poll.
        if (!(isSingleStart() && pollCount < 1)) {
            try {
                BigInteger count = fetchViewCount();
                // A null result from a failed request keeps the previous viewCount.
                if (count != null) {
                    viewCount = count.intValue();
                }
                Logger.info("blpr", "ytb view count  = " + viewCount);
                if (maxViewCount < viewCount) {
                    maxViewCount = viewCount;
                }
            } catch (Exception e) {
                reportError(e);
            }
        }
        pollCount++;
        // In single-user mode each poll recomputes the next delay from the backoff windows.
        if (isSingleStart()) {
            interval = delayFromStart();
        }
    }

    private BigInteger fetchViewCount() {
        // The broadcast's getCover value is used as the video id; when it is empty the count is
        // zero, and a request failure is reported and yields null.
        String liveVideoId = liveBroadcast.getCover();
        if (!TextUtils.isEmpty(liveVideoId)) {
            try {
                return apiClient.getConcurrentViewers(liveVideoId);
            } catch (Exception e) {
                reportError(e);
                return null;
            }
        }
        Logger.info("blpr", "live video id is null.");
        return new BigInteger("0");
    }

    @Override
    protected void onPollFinished() {
        // Listeners hear only of changes, so repeated equal counts produce one notification.
        if (notifiedCount != viewCount) {
            notifiedCount = viewCount;
            notifyListeners(notifiedCount);
        }
        if (lastPollTime > 0) {
            long duration = SystemClock.elapsedRealtime() - lastPollTime;
            ViewerCountLogger.onViewerDuration(duration);
        }
    }

    private void notifyListeners(final int result) {
        Logger.info("blpr", "notify result:" + result);
        // Delivery runs in a Runnable handed to ThreadUtils.post, each non-null listener getting
        // the count with a second argument of 1.
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                for (IntervalCallback l : listeners) {
                    if (l != null) {
                        l.onAudienceCount(result, 1);
                    }
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Resetting startCount and lastPollTime makes the next start behave as the first one, with
        // a five-minute initial delay.
        super.dispose();
        notifiedCount = 0;
        viewCount = 0;
        pollCount = 0;
        startCount = 0;
        lastPollTime = 0;

        delayLevel = 0;

        maxViewCount = 0;

        listeners.clear();
    }

    private void reportError(Exception e) {
        // The code stays -1 with no message unless the exception is a
        // YouTubeJsonResponseException; a non-blank message is appended, so code 403 with message
        // "quota" gives "403_quota", otherwise just the code.
        int errorCode = -1;
        String errorMessage = null;
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
            errorCode = wrapper.getCode();
            errorMessage = wrapper.getMessage();
        }
        String errorCodeStr = String.valueOf(errorCode);
        String message = !TextUtils.isEmpty(errorMessage) && errorMessage.trim().length() > 0 ? errorCodeStr + "_" + errorMessage : errorCodeStr;
        LiveEventReporter.reportException("YouTube", message, e);
    }

    public int getMaxViewCount() {
        return maxViewCount;
    }

    public int getNotifiedCount() {
        return notifiedCount;
    }

    @Override
    public String getSourceUrl() {
        // Returns the last notified count rather than the latest polled one, formatted with
        // FormatUtils.formatOneDecimal.
        return FormatUtils.formatOneDecimal(notifiedCount);
    }
}
