/*
 * Aggregates live viewer counts and per-platform status for a multicast stream. onStart builds one
 * viewer poller for each platform that is enabled in the MulticastState and has its own config. It
 * starts each poller with the inherited target and registers a local receiver for
 * "action_multi_live_status", and stop tears both down. This class's own polling is switched off
 * and poll does nothing, so every count comes from the platform pollers. Status broadcasts are
 * split per platform and forwarded to target.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.ViewerCountPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.viewer.TwitchViewerCountPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeViewerPoller;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class MultiLiveStatusController extends IntervalPoller {

    /**
     * Each poller stays null unless its platform was enabled and configured when onStart ran with
     * initPollers set; every getter and start/stop helper checks for null.
     */
    private YoutubeViewerPoller youtubeManager;
    private ViewerCountPoller facebookManager;
    private TwitchViewerCountPoller twitchManager;

    private MulticastState multiLiveConfig;

    /**
     * One broadcast can carry statuses for several platforms, so each platform key is looked up in
     * every intent received.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchStatus("youtube", intent);
            dispatchStatus("facebook", intent);
            dispatchStatus("twitch", intent);
        }
    };

    public MultiLiveStatusController(MulticastState multiLiveConfig) {
        this.multiLiveConfig = multiLiveConfig;
    }

    @Override
    protected boolean isPollingEnabled() {
        return false;
    }

    /**
     * When initPollers is false, the pollers built by an earlier call are restarted as they are
     * and no new ones are made.
     */
    @Override
    protected void onStart(boolean initPollers) {
        if (initPollers) {
            if (multiLiveConfig == null) {
                // With no config, no pollers are built and the receiver is not registered, but
                // stop still unregisters it.
                return;
            }
            // platform flags: 1 = YouTube, 2 = Facebook, 4 = Twitch
            if (multiLiveConfig.isPlatformEnabled(1)
                    && multiLiveConfig.youtube != null) {
                youtubeManager = new YoutubeViewerPoller(multiLiveConfig.youtube);
            }
            if (multiLiveConfig.isPlatformEnabled(2)
                    && multiLiveConfig.facebook != null) {
                facebookManager = new ViewerCountPoller(multiLiveConfig.facebook);
            }
            if (multiLiveConfig.isPlatformEnabled(4) && multiLiveConfig.twitch != null) {
                twitchManager = new TwitchViewerCountPoller(multiLiveConfig.twitch);
            }
        }
        // Pollers start only after all of them are built, and each gets the target inherited from
        // IntervalPoller.
        startYoutubeLive();
        startFacebookLive();
        startTwitchLive();
        registerStatusReceiver();
    }

    /**
     * Stops the platform pollers first, then the base poller, and unregisters the status receiver
     * last.
     */
    @Override
    public void stop() {
        stopYoutubeLive();
        stopFacebookLive();
        stopTwitchLive();
        super.stop();
        unregisterStatusReceiver();
    }

    @Override
    protected void poll() {
    }

    /**
     * YouTube reports its notified count, while Facebook and Twitch report their last polled
     * count; a missing poller yields 0.
     */
    public int getYoutubeViewCount() {
        if (youtubeManager != null) {
            return youtubeManager.getNotifiedCount();
        }
        return 0;
    }

    public int getFacebookViewCount() {
        if (facebookManager != null) {
            return facebookManager.getLastCount();
        }
        return 0;
    }

    public int getTwitchViewCount() {
        if (twitchManager != null) {
            return twitchManager.getLastCount();
        }
        return 0;
    }

    /**
     * Returns the YouTube poller's maximum view count, or 0 when there is no YouTube poller.
     */
    public int getYoutubeLiveState() {
        if (youtubeManager != null) {
            return youtubeManager.getMaxViewCount();
        }
        return 0;
    }

    /**
     * Sums the three counts, each 0 when its poller is absent, and formats the total to one
     * decimal. For example, 3 YouTube, 5 Facebook and 0 Twitch viewers gives formatOneDecimal(8).
     */
    @Override
    public String getSourceUrl() {
        int youtubeViewerCount = getYoutubeViewCount();
        int facebookViewerCount = getFacebookViewCount();
        int twitchViewerCount = getTwitchViewCount();
        return FormatUtils.formatOneDecimal(youtubeViewerCount + facebookViewerCount + twitchViewerCount);
    }

    private void startYoutubeLive() {
        if (youtubeManager != null) {
            youtubeManager.start(target);
        }
    }

    private void stopYoutubeLive() {
        if (youtubeManager != null) {
            youtubeManager.stop();
        }
    }

    private void startFacebookLive() {
        if (facebookManager != null) {
            facebookManager.start(target);
        }
    }

    private void stopFacebookLive() {
        if (facebookManager != null) {
            facebookManager.stop();
        }
    }

    private void startTwitchLive() {
        if (twitchManager != null) {
            twitchManager.start(target);
        }
    }

    private void stopTwitchLive() {
        if (twitchManager != null) {
            twitchManager.stop();
        }
    }

    private void registerStatusReceiver() {
        Logger.info("blpr", "registerMultiLiveStatusReceiver");
        IntentFilter filter = new IntentFilter("action_multi_live_status");
        // Registers on the application context's LocalBroadcastManager, so only broadcasts sent
        // in-process through that manager arrive here.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).registerReceiver(statusReceiver, filter);
    }

    private void unregisterStatusReceiver() {
        Logger.info("blpr", "unregisterMultiLiveStatusReceiver");
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).unregisterReceiver(statusReceiver);
    }

    /**
     * Reads the int extra keyed by the platform name and uses -1 to mean absent. Only non-negative
     * statuses reach target, and only when target is set. For example, "facebook"=2 calls
     * onPlatformStatus(2, 2), and a missing "twitch" key is skipped.
     */
    private void dispatchStatus(String platform, Intent intent) {
        if (intent == null || platform == null) {
            return;
        }
        int status = intent.getIntExtra(platform, -1);
        Logger.info("blpr", platform + " status = " + status);
        if (status >= 0 && target != null) {
            int platformIndex = platformIndex(platform);
            target.onPlatformStatus(status, platformIndex);
        }
    }

    /**
     * These indices go to target.onPlatformStatus. Twitch maps to 3 here, while isPlatformEnabled
     * uses the flag 4 for it; unknown names map to 0.
     */
    private int platformIndex(String platform) {
        if (TextUtils.equals(platform, "youtube")) {
            return 1;
        } else if (TextUtils.equals(platform, "facebook")) {
            return 2;
        } else if (TextUtils.equals(platform, "twitch")) {
            return 3;
        }
        return 0;
    }
}
