/*
 * Reads a video id and related extras from the launching intent, shows a loading view, and on a
 * background thread builds a LiveVideoInfo by asking YouTubeStreamConfig first for the broadcast
 * and then for its channel, plus loading donate info. The worker reports 0 (failure) or 1
 * (success) through a Handler on the creating thread's looper. Failure swaps the loading view for
 * a retry layout whose refresh view restarts the load. Success hands the built info to
 * LiveDetailActivity in a Bundle and finishes this screen. onDestroy clears and nulls the handler
 * so results arriving later are dropped, and a missing video id finishes the activity before any
 * layout is set.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.R;
import android.text.TextUtils;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeStreamConfig;
import com.valravan.videorecording.screen.recorder.main.videos.live.channel.DonateInfoLoader;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBroadcastInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;

public class LiveDetailActivity2 extends BaseActivity {

    private View loadingView;
    private View retryLayout;
    private View refreshView;
    private Handler handler;
    /**
     * Written by the worker thread just before it sends message 1, so it is filled by the time the
     * handler reads it for that message.
     */
    private LiveVideoInfo liveInfo;
    private String videoId;
    /**
     * Defaults to true here and again in readExtras when the intent has no isLiving extra.
     */
    private boolean isLiving = true;
    private String liveChatId;
    /**
     * Comes from the intent with 200 as the default, and is copied into the ChannelInfo the worker
     * builds.
     */
    private int userIdentity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("ldv2", "onCreate");
        try {
            // Reads the intent extras. It must run before the layout and
            // the loader, because the background task reads videoId and the other extras.
            readExtras();
        } catch (VideoIdException e) {
            // Returning before setContentView means bindViews and the handler are never set up for
            // an intent without a video id.
            Logger.info("ldv2", "parse error" + e.getMessage());
            finish();
            return;
        }

        setContentView(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_detail_activity2);

        bindViews();
        // onCreate runs on the main thread, so handleMessage runs there too and may touch views.
        // Message 0 means failure and message 1 means success, as sent by sendResult.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // onDestroy sets the field to null, and then this returns without touching views
                // or starting another activity.
                if (handler == null) {
                    return;
                }
                if (msg.what == 0) {
                    Logger.info("ldv2", "error");
                    loadingView.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                } else if (msg.what == 1) {
                    Logger.info("ldv2", "success");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("liveInfo", liveInfo);
                    // The next screen receives the LiveVideoInfo under the "liveInfo" key, and
                    // this activity then finishes so it does not stay behind it.
                    LiveDetailActivity.start(LiveDetailActivity2.this, bundle);
                    finish();
                }
            }
        };

        // Shows the loading view and starts the fetch. It needs loadingView
        // and retryLayout, which bindViews assigns above.
        startLoading();
    }

    private void bindViews() {
        loadingView = findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.live_loading);
        retryLayout = findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.live_retry_layout);
        refreshView = findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.refresh);
        // 添加刷新点击监听
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the same path as the first load: the retry layout is hidden again
                // and a fresh worker thread is started.
                startLoading();
            }
        });
    }

    /**
     * Each call starts a new thread running LiveVideoInfoGenerateTask, which reads the fields set
     * by readExtras.
     */
    private void startLoading() {
        loadingView.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        new Thread(new LiveVideoInfoGenerateTask()).start();
    }

    /**
     * Copies the field into a local so the null check and the send use the same reference, even if
     * onDestroy clears the field on the main thread between them.
     */
    private void sendResult(int result) {
        Handler h = handler;
        if (h != null) {
            h.sendEmptyMessage(result);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all pending messages and then nulling the field makes later sendResult calls
        // from a still-running worker do nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * A null or empty videoId throws, and onCreate turns that into finish(). The other extras are
     * optional: isLiving defaults to true, userIdentity to 200, and liveChatId may be null.
     */
    private void readExtras() throws VideoIdException {
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
        if (TextUtils.isEmpty(videoId)) {
            throw new VideoIdException("video Id is empty");
        }

        isLiving = intent.getBooleanExtra("isLiving", true);
        liveChatId = intent.getStringExtra("liveChatId");
        userIdentity = intent.getIntExtra("userIdentity", 200);
    }

    @Override
    public String getActivityAlias() {
        return "live-route";
    }

    private static class VideoIdException extends Exception {
        VideoIdException(String message) {
            super(message);
        }
    }

    /**
     * Runs off the main thread, because both YouTubeStreamConfig calls and the donate load are
     * synchronous. Any null along the chain ends with sendResult(0).
     */
    private class LiveVideoInfoGenerateTask implements Runnable {

        @Override
        public void run() {
            Logger.info("ldv2", "LiveVideoInfoGenerateTask start");
            LiveVideoInfo liveVideoInfo = new LiveVideoInfo();
            liveVideoInfo.type = 1;
            liveVideoInfo.platform = 0;
            liveVideoInfo.videoId = videoId;
            liveVideoInfo.isLiving = isLiving;
            // liveUrl is filled from the liveChatId intent extra, not from the broadcast data
            // fetched below.
            liveVideoInfo.liveUrl = liveChatId;

            // The broadcast lookup supplies the title, thumbnails and channelId. A null result
            // fails the whole load.
            LiveBroadcastInfo youtubeVideoInfo = YouTubeStreamConfig.getLiveInfo(videoId);
            if (youtubeVideoInfo == null) {
                sendResult(0);
                return;
            }
            Logger.info("ldv2", "get youtubeVideoInfo success");
            liveVideoInfo.videoTitle = youtubeVideoInfo.videoTitle;
            liveVideoInfo.videoThumbnails = youtubeVideoInfo.videoThumbnails;
            String channelId = youtubeVideoInfo.channelId;
            if (channelId == null) {
                sendResult(0);
                return;
            }

            // The channel lookup uses the channelId taken from the broadcast, not one passed in by
            // the intent.
            YouTubeStreamConfig.StreamOptions channelInfo = YouTubeStreamConfig.getStreamConfig(channelId);
            if (channelInfo == null) {
                sendResult(0);
                return;
            }
            Logger.info("ldv2", "get channelInfo success");

            // Each ChannelInfo field is filled from the StreamOptions field assigned to it below,
            // except userIdentity, which comes from the intent, and donateInfo, which is loaded
            // separately.
            ChannelInfo user = new ChannelInfo();
            user.channelId = channelInfo.title;
            user.channelName = channelInfo.description;
            user.avatarUrl = channelInfo.privacyStatus;
            user.channelDesc = channelInfo.categoryId;
            user.subscribeHide = channelInfo.enabled;
            user.subscribeCount = channelInfo.startDelayMillis;
            user.userIdentity = userIdentity;
            // Loaded synchronously on this worker thread. Its result is stored whatever it returns
            // and does not decide success.
            user.donateInfo = DonateInfoLoader.loadDonateInfoSync(channelId);
            liveVideoInfo.channelInfo = user;
            // Publishing liveInfo before sendResult(1) is what lets the handler bundle a complete
            // object.
            liveInfo = liveVideoInfo;
            sendResult(1);
        }
    }

}
