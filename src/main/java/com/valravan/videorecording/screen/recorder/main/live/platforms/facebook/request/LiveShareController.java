/*
 * Drives the start of a Facebook live as a chain of requests. setListener creates the live video;
 * LiveIdListener stores its id and RTMP data and fetches the share URL. That step saves the URL
 * and updates the live video, and on success ShareStartListener schedules a delayed video info
 * request and calls onStarted. Each request is kept in a field and the previous one is cancelled
 * before it is reissued, so repeated calls leave one request per step. cancelRequest stops all of
 * them and clears the listener that every callback checks.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class LiveShareController {
    static final String HTTP_TAG = "Fblrequest";
    /**
     * 30000 ms, so the video info request goes out 30 seconds after the share succeeds.
     */
    private static final long TIME_DELAY = 30000L;
    FacebookLiveSession session;
    Listener listener;
    private String liveVideoId;
    private ShareCallback infoRequest;
    private ShareCallback liveIdRequest;
    private ShareCallback shareUrlRequest;
    private ShareCallback videoIdRequest;
    private Handler pollHandler;

    public LiveShareController(FacebookLiveSession session) {
        this.session = session;
    }

    /**
     * Called when the stream stops: ends the live video on Facebook.
     */
    public void start() {
        FacebookApi.endLiveVideo(session.getLiveVideoId());
    }

    void fetchShareUrl(FacebookLiveSession session) {
        // Drops any earlier share URL request so that only one answer reaches the session.
        FacebookApi.cancelRequest(shareUrlRequest);
        shareUrlRequest = FacebookApi.requestShareUrl(session.getLiveVideoId(), new FacebookApi.ShareUrlListener() {
            @Override
            public void onObtainShareUrl(String sUrl) {
                Logger.info(HTTP_TAG, "callback...onObtainShareUrl");
                LiveShareController.this.session.setVideoUrl(sUrl);
                // The parsed id is the one the delayed video info request sends later.
                LiveShareController.this.session.setVideoId(FacebookApi.parseVideoId(sUrl));
                Logger.info(HTTP_TAG, "video id = " + LiveShareController.this.session.getVideoId());
                // The link is also kept in preferences, not only in the session.
                FacebookPrefs.getInstance().setLiveSessionLink(sUrl);

                Logger.info(HTTP_TAG, "start live share url = " + sUrl);
                startLiveShare(liveVideoId, LiveShareController.this.session);
            }

            @Override
            public void onAccessTokenInvalid() {
                if (listener != null) {
                    Logger.info(HTTP_TAG, "callback...onAccessTokenInvalid");
                    listener.onAccessTokenInvalid();
                }
            }

            @Override
            public void onObtainDataFailed() {
                if (listener != null) {
                    Logger.info(HTTP_TAG, "callback...onObtainDataFailed");
                    // No exception object exists here, so Listener implementations must accept a
                    // null error.
                    listener.onException(null);
                }
            }
        });
    }

    /**
     * Requests the video info on the main thread after {@link #TIME_DELAY}.
     */
    final void startPolling() {
        if (pollHandler == null) {
            // Created once, on the main looper, so the request and its result run on the main
            // thread.
            pollHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Cancels an earlier info request, so two calls inside the delay still leave
                    // only one request live.
                    FacebookApi.cancelRequest(videoIdRequest);
                    String videoId = session.getVideoId();
                    videoIdRequest = FacebookApi.requestVideoInfo(videoId, new FacebookApi.VideoIdListener() {

                        @Override
                        public void onObtainVideoInfo(String videoInfo) {
                            // Only the thumbnail is updated; token and data failures are ignored
                            // here.
                            session.setThumbnailUrl(videoInfo);
                        }

                        @Override
                        public void onAccessTokenInvalid() {
                        }

                        @Override
                        public void onObtainDataFailed() {
                        }
                    });
                }
            };
        }
        // Each call posts exactly one message; the handler does not post again, so another request
        // needs another call.
        pollHandler.sendEmptyMessageDelayed(0, TIME_DELAY);
    }

    /**
     * Tells the viewers where the live is; ShareStartListener starts the polling and reports the
     * live started.
     */
    private void startLiveShare(String liveVideoId, FacebookLiveSession session) {
        FacebookApi.cancelRequest(infoRequest);
        ShareStartListener shareStartListener = new ShareStartListener(this);
        infoRequest = FacebookApi.updateLiveVideo(session, shareStartListener,
                new ShareRequestListener(shareStartListener));
    }

    private void cancelRequests() {
        FacebookApi.cancelRequest(infoRequest);
        FacebookApi.cancelRequest(liveIdRequest);
        FacebookApi.cancelRequest(shareUrlRequest);
        FacebookApi.cancelRequest(videoIdRequest);
        if (pollHandler != null) {
            // Removes pending delayed messages, so a cancelled live sends no later info request.
            pollHandler.removeCallbacksAndMessages(null);
        }
    }

    public void cancelRequest() {
        Logger.info(HTTP_TAG, "cancelRequest...");
        cancelRequests();
        // Cleared after cancelling, so callbacks already in flight see null and stay silent.
        listener = null;
    }

    /**
     * Sets the listener and starts the live: the live video is created, then its share url
     * fetched, then shared.
     */
    public void setListener(Listener listener) {
        // Set before the request is issued, so the chain's callbacks can reach it.
        this.listener = listener;
        // Cancels an earlier creation request, so calling this twice does not create two live
        // videos through this controller.
        FacebookApi.cancelRequest(liveIdRequest);
        LiveIdListener liveIdListener = new LiveIdListener(this);
        liveIdRequest = FacebookApi.createLiveVideo(session, liveIdListener,
                new LiveIdRequestListener(liveIdListener));
    }

    /**
     * CallBack
     */
    public interface Listener {
        /**
         * Called after the share update succeeds and the info request is scheduled.
         */
        void onStarted();

        void onException(Exception error);

        /**
         * auth failed
         */
        void onAccessTokenInvalid();

        void onTimeout();

        /**
         * Sent when live video creation fails with error code 2.
         */
        void onLackPermission();
    }
}
