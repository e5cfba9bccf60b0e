/*
 * Supplies the signed-in account's channel id, title and avatar URL to a callback. fetchChannelId
 * answers at once on the caller's thread when cached values exist; otherwise a new thread loads
 * the channel through FetchChannelIdTask and posts the outcome to the main thread. A 401 parks the
 * callback in a static field, registers a local LIVE_AUTH receiver and opens authorization. The
 * receiver then either loads again or fails the callback, and unregisters itself. All state is
 * static, so a later 401 replaces an earlier parked callback.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeSessionState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeAuthorizationActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.broadcast.ChannelListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.Thumbnails;

public class YoutubeChannelFetcher {
    /**
     * Set just before authorization starts and read by the receiver; it holds one callback at a
     * time.
     */
    private static ChannelIdCallback pendingCallback;
    /**
     * Any non-null intent unregisters the receiver, whatever its action or source. Only answers
     * from channel_request act: success reloads on a new thread, and failure calls onAuthFailed
     * directly on the receiving thread.
     */
    private static BroadcastReceiver liveAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            if(TextUtils.equals(action, "LIVE_AUTH")) {
                String from = intent.getStringExtra("from");
                Logger.info("mcir", "action_live_auth:" + from);
                if (TextUtils.equals(from, "channel_request")) {
                    boolean result = intent.getBooleanExtra("auth_result", false);
                    Logger.info("mcir", "request live auth,result:" + result);
                    if (result) {
                        Thread backgroundTask = new Thread(() -> requestChannelInBackground(pendingCallback));
                        backgroundTask.start();
                    } else {
                        pendingCallback.onAuthFailed();
                    }
                }
            }
            releaseReceiver();
        }
    };
    /**
     * Posts every background outcome to the main looper, so callbacks from a load run on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public YoutubeChannelFetcher() {
    }

    static void releaseReceiver() {
        unregisterReceiver();
    }

    /**
     * A null callback is ignored. The cache counts only when the id, the title and the avatar
     * value from AppPrefs are all non-null; a single missing one triggers a network load.
     */
    public static void fetchChannelId(final ChannelIdCallback callback) {
        if (callback == null) {
            return;
        }
        String channelId = LiveSettings.getInstance().getChannelId();
        String title = LiveSettings.getInstance().getChannelTitle();
        String thumbnailUrl = AppPrefs.getGoogleAdAccountUnit();
        if (channelId == null || title == null || thumbnailUrl == null) {
            Thread backgroundTask = new Thread(() -> requestChannelInBackground(callback));
            backgroundTask.start();
        } else {
            ChannelIdResult result = new ChannelIdResult();
            result.setChannelId(channelId);
            result.setTitle(title);
            result.setThumbnailUrl(thumbnailUrl);
            callback.onChannelIdResult(result);
        }
    }

    private static void unregisterReceiver() {
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).unregisterReceiver(liveAuthReceiver);
    }

    /**
     * Registered before the authorization screen opens, so its answer is not missed.
     */
    private static void registerReceiver() {
        IntentFilter liveAuthFilter = new IntentFilter();
        liveAuthFilter.addAction("LIVE_AUTH");
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).registerReceiver(liveAuthReceiver, liveAuthFilter);
    }

    static final void notifyError(ChannelIdCallback callback, Exception exception) {
        callback.onError(exception);
    }

    static final void notifyResult(ChannelIdCallback callback, ChannelIdResult result) {
        callback.onChannelIdResult(result);
    }

    static final void notifyAuthFailed(ChannelIdCallback callback) {
        callback.onAuthFailed();
    }

    /**
     * Returns null when there is no channel, no snippet or an empty id, which the caller reports
     * as onAuthFailed. The avatar is the medium thumbnail or null, and the account is saved to the
     * session state before returning.
     */
    private static ChannelIdResult loadChannelInfo() {
        ChannelListResponse.ChannelItem result = YouTubeApi.getMyChannel();
        if(result == null) {
            return null;
        }
        ChannelListResponse.ChannelItem.ChannelSnippet channelSnippet = result.snippet;
        if(channelSnippet == null) {
            return null;
        }
        String channelId = result.channelId;
        if(TextUtils.isEmpty(channelId)) {
            return null;
        }
        ChannelIdResult channelIdResult = new ChannelIdResult();
        channelIdResult.setChannelId(channelId);
        channelIdResult.setTitle(channelSnippet.title);
        String thumbnailUrl = null;
        Thumbnails thumbnails = channelSnippet.thumbnails;
        if (thumbnails != null) {
            Thumbnails.Thumbnail thumbnail = thumbnails.mediumThumbnail;
            if (thumbnail != null) {
                thumbnailUrl = thumbnail.url;
            }
        }
        channelIdResult.setThumbnailUrl(thumbnailUrl);
        Logger.info("mcir", "channel id:" + channelId + " thumbnail:" + thumbnailUrl);
        YouTubeSessionState.getInstance().saveAccount(channelIdResult);
        return channelIdResult;
    }

    /**
     * Loads the channel and answers on the main thread: the result, or onAuthFailed when the
     * account has no channel. A refused token (401) asks for authorization first; its LIVE_AUTH
     * answer, from "channel_request", loads the channel again or fails the callback.
     */
    private static void requestChannelInBackground(ChannelIdCallback callback) {
        try {
            ChannelIdResult result = new FetchChannelIdTask().call();
            if (result != null) {
                mainHandler.post(() -> notifyResult(callback, result));
            } else {
                mainHandler.post(() -> notifyAuthFailed(callback));
            }
        } catch (Exception e) {
            // Only a wrapped 401 error starts authorization, and then no callback method runs
            // until the LIVE_AUTH answer arrives. Every other exception goes to onError on the
            // main thread.
            if (e instanceof YouTubeJsonResponseException
                    && new YoutubeErrorWrapper((YouTubeJsonResponseException) e).getCode() == 401) {
                pendingCallback = callback;
                registerReceiver();
                YoutubeAuthorizationActivity.fromSource(DuRecorderApplication.getAppContext(), null, "channel_request");
            } else {
                mainHandler.post(() -> notifyError(callback, e));
            }
        }
    }

    /**
     * Running loadChannelInfo inside a LiveTask reports any failure before
     * requestChannelInBackground inspects it.
     */
    private static class FetchChannelIdTask extends LiveTask<ChannelIdResult> {
        @Override
        public ChannelIdResult execute() {
            return fetchChannelIdResult();
        }

        public ChannelIdResult fetchChannelIdResult() {
            return loadChannelInfo();
        }

    }

    public interface ChannelIdCallback {
        void onChannelIdResult(ChannelIdResult result);

        void onError(Exception exception);
        void onAuthFailed();
    }

    /**
     * Plain holder; getChannelTitle returns the title and getAvatarUrl returns the thumbnail URL
     * set here.
     */
    public static class ChannelIdResult {
        private String channelId;
        private String title;
        private String thumbnailUrl;

        public ChannelIdResult() {
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAvatarUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }
    }
}
