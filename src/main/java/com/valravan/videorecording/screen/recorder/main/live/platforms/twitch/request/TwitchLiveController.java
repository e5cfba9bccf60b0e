/*
 * Gets a Twitch live ready by filling in what the LiveConfig lacks, then updating the channel with
 * the title and the config's stream key. start counts each missing lookup in pendingCount and
 * fires it: user info when the channel id or stream key is unknown, and the ingest server when its
 * url is empty. Each success fills the config, decrements the count and calls startLiveInner,
 * which sends the channel update only at zero. A failure or cancelRequest cancels all
 * "twilrequest" requests and sets the count to -1; results reach the LiveListener.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi.LiveUpdateCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi.RtmpServerCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi.UserInfoCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.TwitchProfile;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class TwitchLiveController {

    /**
     * Outcome callbacks: onLiveInfoUpdated after the channel update succeeds, onTimeout for error
     * type 1, onAuthRemoved for type 6, and onError for the rest, with the VolleyError passed only
     * for types 4 and 5.
     */
    public interface LiveListener {
        void onLiveInfoUpdated();

        void onTimeout();

        void onError(Exception e);

        void onAuthRemoved();
    }

    private String title;
    private LiveConfig config;
    private LiveListener listener;
    private UserInfoCallback userInfoCallback = new UserInfoCallback() {
        @Override
        public void onUserInfo(TwitchProfile info) {
            // The profile id goes into the RTMP server slot, which startLiveInner passes to
            // updateLiveInformation as the channel.
            config.setRtmpServer(info.id);
            config.setStreamKeyValue(info.streamKey);

            // Decrementing before startLiveInner lets the second lookup to finish see zero and
            // send the update; with two lookups, 2 becomes 1 here, then 0 on the other callback.
            pendingCount.decrementAndGet();
            AppPrefs.setTwitterAdName(info.displayName);
            TwitchLiveSettings.getInstance()
                    .setStreamLink(info.streamLink);
            startLiveInner();
        }

        @Override
        public void onError(int errType, VolleyError e) {
            handleRequestError(errType, "getUserInfo", e);
        }
    };

    private RtmpServerCallback rtmpCallback = new RtmpServerCallback() {
        @Override
        public void onError(int errType, VolleyError e) {
            handleRequestError(errType, "getRtmpServer", e);
        }

        @Override
        public void onRtmpUrl(String url) {
            config.setRtmpUrl(url);

            pendingCount.decrementAndGet();
            startLiveInner();
        }
    };

    private LiveUpdateCallback liveInfoCallback = new LiveUpdateCallback() {
        @Override
        public void onError(int errType, VolleyError e) {
            handleRequestError(errType, "updateLiveInfo", e);
        }

        @Override
        public void onLiveUpdated() {
            Logger.info("twilrequest", "TwitchLiveRequest, onUpdateLiveInfoSuccess");
            if (listener != null) {
                listener.onLiveInfoUpdated();
            }
        }
    };

    /**
     * With -1 after a stop, a late success decrements to -2 and never reaches the zero that
     * triggers the update.
     */
    private AtomicInteger pendingCount = new AtomicInteger();

    public TwitchLiveController(LiveConfig config) {
        this.config = config;
    }

    /**
     * Resets the count to 0 first, so a start after an error or cancel begins afresh.
     */
    public void start(LiveListener listener) {
        this.listener = listener;
        this.title = this.config.getTitle();
        Logger.info("twilrequest", "start live title = " + this.title);

        pendingCount.set(0);
        // The channel id is tested only for null, the stream key also for empty; either gap starts
        // the user info lookup.
        if (this.config.getRtmpServer() == null || TextUtils.isEmpty(this.config.getStreamKeyValue())) {
            pendingCount.incrementAndGet();
            TwitchApi.getUserInfo(this.config.getAuthorization(), "twilrequest", userInfoCallback);
            Logger.info("twilrequest", "start live StreamKey is null");
        }
        if (TextUtils.isEmpty(this.config.getRtmpServerValue())) {
            pendingCount.incrementAndGet();
            TwitchApi.getRtmpServer("twilrequest", rtmpCallback);
            Logger.info("twilrequest", "start live rtmpServer is null");
        }
        // If nothing was missing the count is still 0 and the update goes out now; otherwise the
        // last lookup callback sends it.
        startLiveInner();
    }

    private void startLiveInner() {
        if (pendingCount.get() == 0) {
            Logger.info("twilrequest", "startLiveInner, count down = 0");
            TwitchApi.updateLiveInformation(this.config.getAuthorization(),
                    this.config.getRtmpServer(),
                    title,
                    this.config.getStreamKey(),
                    "twilrequest",
                    liveInfoCallback);
        }
    }

    /**
     * Nulling the listener silences callbacks that still arrive; reports to LiveEventReporter
     * still happen.
     */
    public void cancelRequest() {
        Logger.info("twilrequest", "Twitch cancelRequest...");
        TwitchRequestManager.cancelRequests("twilrequest");
        pendingCount.set(-1);
        listener = null;
    }

    public void cancel() {
        cancelRequest();
    }

    /**
     * Returns the text after the last dot, e.g. "com.android.volley.ServerError" gives
     * "ServerError"; null, empty or dotless input gives an empty string.
     */
    private String lastSegment(String errorMsg) {
        if (!TextUtils.isEmpty(errorMsg)) {
            int i = errorMsg.lastIndexOf('.');
            if (i >= 0 && i < errorMsg.length()) {
                return errorMsg.substring(i + 1);
            }
        }
        return "";
    }

    /**
     * One failure stops the whole start: the other lookups are cancelled and the count set to -1
     * before the listener is told.
     */
    private void handleRequestError(int errType, String code, VolleyError e) {
        TwitchRequestManager.cancelRequests("twilrequest");
        pendingCount.set(-1);

        dispatchErrorCode(errType, code, e);
    }

    /**
     * Codes as the log and report texts name them: 1 timeout, 2 no network, 4 server error, 5
     * apiLimit, 6 removed auth; any other code is a generic failure.
     */
    private void dispatchErrorCode(int errCode, String code, VolleyError e) {
        if (errCode == 1) {
            Logger.info("twilrequest", "twitch request timeout");
            if (listener != null) {
                listener.onTimeout();
            }
            LiveEventReporter.reportTwitchApiError(code + " timeout");
        } else if (errCode == 2) {
            Logger.info("twilrequest", "twitch request non network");
            if (listener != null) {
                listener.onError(null);
            }

            LiveEventReporter.reportTwitchApiError(code + " non network");
        } else if (errCode == 4) {
            Logger.info("twilrequest", "twitch request server error = " + e);
            if (listener != null) {
                listener.onError(e);
            }
            if (e != null) {
                LiveEventReporter.reportTwitchApiError(code + " " + lastSegment(e.toString()));
            } else {
                LiveEventReporter.reportTwitchApiError(code + " error is null");
            }
        } else if (errCode == 5) {
            Logger.info("twilrequest", "twitch request server error = " + e);
            if (listener != null) {
                listener.onError(e);
            }
            LiveEventReporter.reportTwitchApiError(code + " apiLimit");
        } else if (errCode == 6) {
            // For type 6 a non-null error is only logged, while a null one adds an extra report
            // before the auth removal report.
            if (e != null) {
                String errLog = lastSegment(e.toString());
                Logger.info("twilrequest", "twitch request auth failed error = " + errLog);
            } else {
                LiveEventReporter.reportTwitchApiError(code + " error is null");
            }
            if (listener != null) {
                listener.onAuthRemoved();
            }
            LiveEventReporter.reportTwitchApiError(code + " user remove auth");
        } else {
            if (listener != null) {
                listener.onError(null);
            }
            if (e != null) {
                String errLog = lastSegment(e.toString());
                LiveEventReporter.reportTwitchApiError(code + " fail normal " + errLog);
            } else {
                LiveEventReporter.reportTwitchApiError(code + " fail normal error is null");
            }
        }
    }
}
