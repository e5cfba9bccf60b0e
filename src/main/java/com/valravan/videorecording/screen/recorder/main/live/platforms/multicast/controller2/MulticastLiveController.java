/*
 * Runs one live broadcast that is pushed to a relay server and forwarded to up to three platforms,
 * coded 1, 2 and 4, which platformName maps to YouTube, Facebook and Twitch. fetchLiveInfo starts
 * each enabled platform's own setup, and checkAllPlatforms counts their success and failure
 * callbacks. Once all succeed, the platform RTMP URLs are sent to the server, a token is fetched
 * and stored as the stream URL, and onFetchSuccess hands control back to the base session. After
 * publishStream, a delayed request asks the server to start forwarding. While encoding,
 * per-platform status arrives from chat messages and from a five-minute poll, and
 * dispatchPlatformStatus ends the live when every enabled platform reports status 0; watchdogs
 * also end it after six hours, or after ten minutes with the screen off.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.DonationFloatManager;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.DonationRankManager;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.LiveGoalManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LivePublisher;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.LiveShareController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookJsonUtils;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.report.MulticastEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller.MultiLiveStatusController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui.LiveToolsDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeTargetFilter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.livereport.LiveReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller.YouTubeLiveController;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.valravan.videorecording.screen.recorder.main.live.tools.chat.ChatServiceManager.MessageListener;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.scene.share2.SubscribeGuide;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.DateUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.request.multicast.MulticastListRequest;
import com.valravan.videorecording.screenrecorder.request.multicast.MulticastLoginRequest;
import com.valravan.videorecording.screenrecorder.request.multicast.MulticastPublishRequest;
import com.valravan.videorecording.screenrecorder.request.multicast.MulticastSessionRequest;
import com.valravan.videorecording.screenrecorder.request.multicast.MulticastTokenRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.PlainResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.StatusListResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.StatusListResponse.StatusItem;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.TokenResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.UrlListResponse;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MulticastLiveController extends BaseLiveSession {

    /**
     * Upper bound for one session: 6 × 3600 × 1000 = 21,600,000 ms, which fits in an int.
     * DurationMonitor reads it each time it arms. The field is public, static and not final, so a
     * new value takes effect on the next startMonitor.
     */
    public static int MAX_DURATION_MS = 6 * 3600 * 1000;

    /**
     * The same object passed to the superclass constructor. It holds which platforms are enabled
     * and each platform's settings, and after fetchStreamAddress it also holds the server token as
     * the RTMP URL.
     */
    private MulticastState multicastState;

    /**
     * Set by releasePublisher. Once true, late platform callbacks are ignored by onPlatformFailed,
     * onPlatformSucceeded and checkAllPlatforms. fetchLiveInfo clears it for a new round.
     */
    private boolean finished = false;
    /**
     * Counts the platform setups that have answered in the current fetchLiveInfo round;
     * checkAllPlatforms compares the two counts with the number of enabled platforms.
     */
    private int failedCount = 0;
    private int successCount = 0;
    /**
     * The listener sets are HashSets, so adding the same listener twice registers it once, and
     * callbacks reach the listeners in no fixed order.
     */
    private Set<YouTubeLiveController.LiveStateListener> youtubeListeners;
    private Set<FacebookLiveStreamer.LiveStateListener> facebookListeners;
    private Set<com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController.LiveStateListener> twitchListeners;
    private Set<MulticastStateListener> stateListeners;
    private Set<StreamAddressListener> streamListeners;

    /**
     * updateMulticastInfo fills this with one entry per enabled platform that has an RTMP URL.
     * startMultiStream later removes the entries the server accepted, leaving only the ones it did
     * not.
     */
    private ArrayList<MulticastListRequest.PlatformEntry> platformInfos = new ArrayList<>();
    private BroadcastController youtubeLive;
    private LiveShareController facebookLive;
    private TwitchLiveController twitchLive;
    /**
     * Set when the server confirms forwarding. releasePublisherOnStop reports a duration only when
     * this is above zero, so a session that never started forwarding reports none.
     */
    private long startTime;
    /**
     * True once a status of 0 has been seen for that platform. onPublishEncodeStart resets it to
     * false, and dispatchPlatformStatus uses it so the stopped toast shows only on the first 0.
     */
    private boolean youtubeStopped;
    private boolean twitchStopped;
    private boolean facebookStopped;

    /**
     * publishStream posts this with a 3000 ms delay, and onPublishStop and onPublishError cancel
     * it. Stopping within those three seconds therefore keeps the start request from being sent.
     */
    private Runnable publishRunnable = () -> {
        startMultiStream(new MulticastStartCallback() {
            @Override
            public void onStarted() {
                // Recorded before the null check so the duration report in releasePublisherOnStop
                // always has a start point once forwarding began.
                startTime = System.currentTimeMillis();
                if (multicastState == null) {
                    return;
                }
                if (multicastState.isPlatformEnabled(1)) {
                    Logger.info("multism", "submitLiveStartInfo");
                    // The YouTube start report runs on a worker thread, off the thread that
                    // delivered the server response.
                    ThreadUtils.runOnWorkerThread(() -> {
                        LiveReporter.reportStart(multicastState.youtube);
                    });
                }
                boolean youtube = multicastState.isPlatformEnabled(1);
                boolean facebook = multicastState.isPlatformEnabled(2);
                boolean twitch = multicastState.isPlatformEnabled(4);
                MulticastEventReporter.reportStartLiveSuccess(youtube, facebook, twitch);
                com.valravan.videorecording.screen.recorder.main.stats.EventReporter.reportMulticastStartLiveSuccess(youtube, facebook, twitch);
            }

            @Override
            public void onStartFailed() {
                ToastUtil.showLongToastRes(R.string.durec_live_ended_by_failed);
                Logger.error("multism", "start multiplatform stream failure.");
                // Failing to start forwarding ends the whole session. The state is forced to
                // STOPPED after stopLive, and the setState override then disarms the duration
                // watchdog.
                stopLive();
                MulticastEventReporter.reportStopLiveFail("start_multi_stream_failed");
                com.valravan.videorecording.screen.recorder.main.stats.EventReporter.reportMulticastStopLiveFail("start_multi_stream_failed");
                setState(LiveState.STOPPED);
            }

            @Override
            public void onPlatformsFailed(List<String> platforms) {

            }
        });
    };
    private HandlerThread checkThread;
    private Handler statusHandler;
    /**
     * Serves two sources: local broadcasts sent while live widgets are moved on screen, and system
     * screen on/off broadcasts registered on the application context. registerReceivers and
     * unregisterReceivers add and remove both registrations together.
     */
    private BroadcastReceiver adjustReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context = context.getApplicationContext();
            String action = intent.getAction();
            // Start of a drag: comments, live info, the camera preview and the floating feature
            // are taken off screen so they are out of the way. The complete branch puts each back
            // and restarts the feature with a "drag" brush type.
            if ("action_start_adjust_live_component_location".equals(action)) {
                BaseLiveFragment uiController = LiveManager.getUiController();
                if (uiController.isCommentsOpen()) {
                    uiController.closeComments(DuRecorderApplication.getAppContext());
                }
                if (MultiCastPreferences.getInstance().isPauseAllowed()) {
                    uiController.hideLiveInfo(DuRecorderApplication.getAppContext());
                }
                if (CameraManager.getInstance(context).isCameraShown()) {
                    CameraManager.getInstance(context).suspend();
                }
                FloatingToolController.stopFeatures(62);
                hideLiveComponents();
            } else if ("action_complete_adjust_live_component_location".equals(action)) {
                CameraManager.getInstance(context).refresh();
                BaseLiveFragment uiController = LiveManager.getUiController();
                if (MultiCastPreferences.getInstance().isLiveActive()) {
                    uiController.openComments(DuRecorderApplication.getAppContext());
                }
                if (MultiCastPreferences.getInstance().isPauseAllowed()) {
                    uiController.showLiveInfo(DuRecorderApplication.getAppContext());
                }
                Bundle bundle = new Bundle();
                bundle.putString("brush_type", "drag");
                FloatingToolController.startFeatures(62, bundle);
                showLiveComponents();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen off arms a stop after 10 × 60 × 1000 = 600,000 ms. Screen on within that
                // time cancels it, so the live ends only if the screen stays off for the full ten
                // minutes.
                ThreadUtils.runOnWorkerThreadDelayed(screenOffRunnable, 10 * 60 * 1000);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ThreadUtils.cancelTask(screenOffRunnable);
            }
        }
    };
    /**
     * Keeps registration and removal paired, so the receiver is never registered twice and never
     * unregistered while not registered; Context.unregisterReceiver rejects the latter with an
     * exception.
     */
    private boolean receiversRegistered = false;
    /**
     * After ending the live, this registers a one-shot unlock receiver so the user sees why the
     * live stopped the next time they unlock the device.
     */
    private Runnable screenOffRunnable = () -> {
        Logger.info("multism", "灭屏超过" + 10 + "分钟， 停止直播");
        stopLive();
        MulticastEventReporter.reportStopLiveFail("screen_off_delay");
        com.valravan.videorecording.screen.recorder.main.stats.EventReporter.reportMulticastStopLiveFail("screen_off_delay");
        registerScreenUnlockReceiver();
    };
    /**
     * Handles pushes from the chat service. Only messages with domain "multicast" and subType "2"
     * carry a platform status, as JSON with "url" and "status" keys.
     */
    private MessageListener messageListener = message -> {
        if (message == null) {
            return;
        }
        String domain = message.getDomain();
        String subType = message.getSubType();
        String msg = message.getMsg();
        Logger.info("multism", "domain = " + domain);
        Logger.info("multism", "subType = " + subType);
        Logger.info("multism", "msg = " + msg);
        if ("multicast".equals(domain) && "2".equals(subType)) {
            if (!TextUtils.isEmpty(msg)) {
                String forwardUrl = null;
                int status = -1;
                // If parsing throws, forwardUrl stays null and the check below returns. A missing
                // "url" key gives an empty string from optString and also returns. A missing
                // "status" key gives 0 from optInt, which dispatchPlatformStatus treats as
                // stopped.
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    forwardUrl = jsonObject.optString("url");
                    status = jsonObject.optInt("status");
                } catch (JSONException ignored) {
                }
                if (TextUtils.isEmpty(forwardUrl)) {
                    return;
                }
                if (status == -1) {
                    return;
                }
                if (multicastState == null) {
                    return;
                }

                StatusItem item = new StatusItem(forwardUrl, status);
                // Dispatch runs on the UI thread because it shows toasts and updates the stopped
                // flags, which onPublishEncodeStart also resets on that thread.
                ThreadUtils.runOnUiThread(() -> {
                    dispatchPlatformStatus(Collections.singletonList(item));
                });
            }
        }
    };
    /**
     * One monitor per controller. setState arms it on entering PREPARED and disarms it on STOPPED.
     */
    private DurationMonitor durationMonitor = new DurationMonitor();

    public MulticastLiveController(MulticastState settings) {
        super(settings);
        multicastState = settings;
        youtubeListeners = new HashSet<>();
        facebookListeners = new HashSet<>();
        twitchListeners = new HashSet<>();
        stateListeners = new HashSet<>();
        streamListeners = new HashSet<>();
    }

    @Override
    protected void setState(LiveState state) {
        // The old state is read before super.setState replaces it, so the monitor is armed or
        // disarmed only on a real change; setting PREPARED twice does not restart the six-hour
        // clock.
        LiveState old = this.state;
        super.setState(state);
        if (old == state) {
            return;
        }
        if (state == LiveState.PREPARED) {
            durationMonitor.startMonitor();
        } else if (state == LiveState.STOPPED) {
            durationMonitor.stopMonitor();
        }
    }

    /**
     * These listeners receive the YouTube-specific error callbacks that startYoutube forwards from
     * its BroadcastController listener.
     */
    public void addYoutubeListener(YouTubeLiveController.LiveStateListener listener) {
        youtubeListeners.add(listener);
    }

    public void removeYoutubeListener(YouTubeLiveController.LiveStateListener listener) {
        youtubeListeners.remove(listener);
    }

    public void addFacebookListener(FacebookLiveStreamer.LiveStateListener listener) {
        facebookListeners.add(listener);
    }

    public void removeFacebookListener(FacebookLiveStreamer.LiveStateListener listener) {
        facebookListeners.remove(listener);
    }

    public void addTwitchListener(com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController.LiveStateListener l) {
        twitchListeners.add(l);
    }

    public void removeTwitchListener(com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController.LiveStateListener l) {
        twitchListeners.remove(l);
    }

    /**
     * State listeners get onPlatformStarting and onPlatformStarted from the setup path,
     * onPlatformStopped from releasePublisher, and onFinished from checkAllPlatforms.
     */
    public void addEventListener(MulticastStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeEventListener(MulticastStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Stream listeners learn whether the relay token was obtained; fetchStreamAddress and
     * onMulticastError call them.
     */
    public void addStreamListener(StreamAddressListener listener) {
        streamListeners.add(listener);
    }

    public void removeStreamListener(StreamAddressListener listener) {
        streamListeners.remove(listener);
    }

    /**
     * Entry point of a setup round. The counters and finished are reset first so results from an
     * earlier round do not count toward this one. Each enabled platform then starts, and each
     * answers through onPlatformSucceeded or onPlatformFailed.
     */
    @Override
    protected void fetchLiveInfo() {
        Logger.info("multism", "startFetchLiveInfo");
        successCount = 0;
        failedCount = 0;
        finished = false;
        if (multicastState.isPlatformEnabled(1)) {
            startYoutube();
        }
        if (multicastState.isPlatformEnabled(2)) {
            startFacebook();
        }
        if (multicastState.isPlatformEnabled(4)) {
            startTwitch();
        }
    }

    /**
     * Whether the stream carries audio follows the MultiCastPreferences flag returned here.
     */
    @Override
    protected boolean isAudioEnabled() {
        return MultiCastPreferences.getInstance().isNotifyLiveAuth();
    }

    /**
     * Builds the YouTube broadcast title and description from the account info, then creates the
     * broadcast. Each callback first forwards to youtubeListeners, then reports success or failure
     * for platform 1.
     */
    private void startYoutube() {
        Logger.info("multism", "platform youtube");
        Logger.info("multism", multicastState.youtube.toString());
        for (MulticastStateListener listener : stateListeners) {
            listener.onPlatformStarting(1);
        }
        Context mContext = DuRecorderApplication.getAppContext();
        BroadcastSettings mBroadcastSettings = multicastState.youtube;
        MulticastState.AccountInfo accountInfo = multicastState.accountInfo;
        String accountI = accountInfo.getYoutubeTitle();
        // With no stored title, the generic app title is used when there is no language channel or
        // when its avatarUrl passes YoutubeTargetFilter.isOthersTarget. Otherwise the title
        // includes the channel's nickname.
        if (TextUtils.isEmpty(accountI)) {
            MemberResponse.MemberInfo recordingFile = LiveSettings.getInstance().getLanguageChannel();
            String defaultTitle = mContext.getString(R.string.durec_live_with_app, mContext.getString(R.string.app_name));
            String languageChannelTitle = (recordingFile == null || YoutubeTargetFilter.isOthersTarget(recordingFile.avatarUrl)) ?
                    defaultTitle : mContext.getString(R.string.durec_youtube_live_title_with_game_category_default, recordingFile.nickname, mContext.getString(R.string.app_name));
            mBroadcastSettings.setTitle(languageChannelTitle);
        } else {
            mBroadcastSettings.setTitle(accountI);
        }

        // The description is getYoutubeDescription, or, when that is empty, a text with the app
        // name and the current date. When donation setup is complete, the donation link is
        // appended after a blank line. The result is stored with setChannelId.
        String channelId = accountInfo.getYoutubeDescription();
        String defaultDes = null;

        boolean enableDonation = LiveToolsPrefs.isDonationSetupComplete();
        String donationLinkTemplate = mContext.getString(R.string.donation_link_template_in_live_desc, LiveToolsPrefs.getRdlu());
        if (!TextUtils.isEmpty(channelId)) {
            defaultDes = channelId;
        } else {
            String dateString = DateUtils.getDateString();
            defaultDes = mContext.getString(R.string.durec_live_title_suffix, mContext.getString(R.string.app_name), dateString);
        }
        if (enableDonation) {
            defaultDes = defaultDes + "\n\n" + donationLinkTemplate;
        }
        mBroadcastSettings.setChannelId(defaultDes);


        // Each call makes a new controller that replaces any earlier one, so
        // releasePublisherOnStop acts on the latest.
        youtubeLive = new BroadcastController(multicastState.youtube);
        // Every callback other than onLiveCreated counts as a failure for platform 1, after the
        // YouTube listeners have been told.
        youtubeLive.start(new BroadcastController.Listener() {
            @Override
            public void onLiveCreated() {
                onPlatformSucceeded(1);
            }

            @Override
            public void onTimeout() {
                Logger.info("multism", "onTimeout");
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onTimeout();
                }
                onPlatformFailed(1);
            }

            @Override
            public void onUnauthorized() {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onNullError();
                }
                onPlatformFailed(1);
            }

            @Override
            public void onQuotaExceeded() {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onQuotaExceeded();
                }
                onPlatformFailed(1);
            }

            @Override
            public void onLiveNotEnabled() {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onNeedEnable();
                }
                onPlatformFailed(1);
            }

            @Override
            public void onServerError() {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onServerError();
                }
                onPlatformFailed(1);
            }

            @Override
            public void onRetryRequired() {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onAccountEmpty();
                }
                onPlatformFailed(1);
            }

            @Override
            public void onInvalidTitle(String title) {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onInvalidTitle(title);
                }
                onPlatformFailed(1);
            }

            @Override
            public void onInvalidDescription(String desc) {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onInvalidDesc(desc);
                }
                onPlatformFailed(1);
            }

            @Override
            public void onInvalidTags(String tags) {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onInvalidEndTime(tags);
                }
                onPlatformFailed(1);
            }

            @Override
            public void onAuthIntent(Intent intent) {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onNeedAuth(intent);
                }
                onPlatformFailed(1);
            }

            @Override
            public void onErrorMessage(Exception e, String message) {
                for (YouTubeLiveController.LiveStateListener stateListener : youtubeListeners) {
                    stateListener.onOtherError(message);
                }
                onPlatformFailed(1);
            }
        });
    }

    /**
     * Sets the Facebook title, empty when the account has none, and the live target, then attaches
     * callbacks. onStarted counts as success for platform 2, and every other callback as failure
     * after facebookListeners are told.
     */
    private void startFacebook() {
        Logger.info("multism", "platform facebook");
        for (MulticastStateListener listener : stateListeners) {
            listener.onPlatformStarting(2);
        }
        FacebookLiveSession liveConfig = multicastState.facebook;
        String accountName = multicastState.accountInfo.getFacebookTitle();
        if (TextUtils.isEmpty(accountName)) {
            liveConfig.setTitle("");
        } else {
            liveConfig.setTitle(accountName);
        }
        String livePage = FacebookPrefs.getInstance().getLiveTarget();
        // The stored target JSON is turned into one of several types, and only a
        // FacebookNamedAudience is kept as the live target. Every branch clears the account, and
        // the FacebookAccount branch also clears the live video id.
        Object target = FacebookJsonUtils.jsonToTarget(livePage);
        if (target instanceof FacebookNamedAudience) {
            liveConfig.setLiveTarget((FacebookNamedAudience) target);
            liveConfig.setAccount(null);
        } else if (target instanceof FacebookAccount) {
            liveConfig.setLiveTarget(null);
            liveConfig.setAccount(null);
            liveConfig.setLiveVideoId(null);
        } else if (target instanceof String) {
            liveConfig.setAccount(null);
            liveConfig.setLiveTarget(null);
        } else {
            liveConfig.setAccount(null);
            liveConfig.setLiveTarget(null);
        }

        facebookLive = new LiveShareController(multicastState.facebook);
        facebookLive.setListener(new LiveShareController.Listener() {
            @Override
            public void onStarted() {
                onPlatformSucceeded(2);
            }

            @Override
            public void onAccessTokenInvalid() {
                for (FacebookLiveStreamer.LiveStateListener listener : facebookListeners) {
                    listener.onNeedLogin();
                }
                onPlatformFailed(2);
            }

            @Override
            public void onTimeout() {
                for (FacebookLiveStreamer.LiveStateListener listener : facebookListeners) {
                    listener.onTimeout();
                }
                onPlatformFailed(2);
            }

            @Override
            public void onLackPermission() {
                for (FacebookLiveStreamer.LiveStateListener listener : facebookListeners) {
                    listener.onLackPermission();
                }
                onPlatformFailed(2);
            }

            @Override
            public void onException(Exception e) {
                for (FacebookLiveStreamer.LiveStateListener listener : facebookListeners) {
                    listener.onStartFailed(e);
                }
                onPlatformFailed(2);
            }
        });
    }

    /**
     * Sets the Twitch title, falling back to the generic app title, copies the category from
     * TwitchLiveSettings into the config, and starts the Twitch controller. onLiveInfoUpdated is
     * success for platform 4, and the other callbacks are failures after twitchListeners are told.
     */
    private void startTwitch() {
        Logger.info("multism", "platform twitch");
        for (MulticastStateListener listener : stateListeners) {
            listener.onPlatformStarting(4);
        }
        Context context = DuRecorderApplication.getAppContext();
        LiveConfig liveConfig = multicastState.twitch;
        String avatarUrl = multicastState.accountInfo.getTwitchTitle();
        if (TextUtils.isEmpty(avatarUrl)) {
            liveConfig.setTitle(context.getString(R.string.durec_live_with_app, context.getString(R.string.app_name)));
        } else {
            liveConfig.setTitle(avatarUrl);
        }
        liveConfig.setStreamKey(TwitchLiveSettings.getInstance().getCategory());


        twitchLive = new TwitchLiveController(multicastState.twitch);
        twitchLive.start(new TwitchLiveController.LiveListener() {
            @Override
            public void onLiveInfoUpdated() {
                onPlatformSucceeded(4);
            }

            @Override
            public void onAuthRemoved() {
                Logger.info("multism", " twitch onNeedLogin");
                for (com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController.LiveStateListener listener : twitchListeners) {
                    listener.onLoginRequired();
                }
                onPlatformFailed(4);
            }

            @Override
            public void onTimeout() {
                Logger.info("multism", " twitch onTimeout");
                for (com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController.LiveStateListener liveStateListener : twitchListeners) {
                    liveStateListener.onTimeout();
                }
                onPlatformFailed(4);
            }

            @Override
            public void onError(Exception e) {
                Logger.info("multism", " twitch onLiveStartFailed" + e);
                for (com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController.LiveStateListener liveStateListener : twitchListeners) {
                    liveStateListener.onTimeout();
                }
                onPlatformFailed(4);
            }
        });
    }

    /**
     * Counts a failure and re-evaluates the round. It is ignored after release, so a late answer
     * cannot end a finished session.
     */
    private void onPlatformFailed(int platform) {
        if (finished) {
            return;
        }
        failedCount++;
        Logger.info("multism", platformName(platform) + "is failed, the failed count is:" + failedCount);
        checkAllPlatforms();
    }

    /**
     * Counts a success, tells the state listeners the platform is ready, then re-evaluates the
     * round.
     */
    private void onPlatformSucceeded(int platform) {
        if (finished) {
            return;
        }
        successCount++;
        Logger.info("multism", platformName(platform) + "is success, the success count is:" + successCount);
        for (MulticastStateListener listener : stateListeners) {
            listener.onPlatformStarted(platform);
        }
        checkAllPlatforms();
    }

    /**
     * Decides the round once enough answers are in. Example with three platforms enabled: two
     * successes and one failure give 1 + 2 ≥ 3, so the fetch fails and listeners get onFinished.
     * Three successes equal the count and trigger updateMulticastInfo. One success with no other
     * answers leaves the round waiting.
     */
    private void checkAllPlatforms() {
        if (finished) {
            return;
        }
        int platformCount = multicastState.getEnabledPlatformCount();
        // A platform that failed for want of a sign-in is unticked as its account signs out,
        // which lowers the count while the others answer: its failure still fails the fetch.
        if (failedCount > 0 && failedCount + successCount >= platformCount) {
            onFetchFailed();
            for (MulticastStateListener listener : stateListeners) {
                listener.onFinished();
            }
        } else if (successCount == platformCount) {
            updateMulticastInfo();
        }
    }

    /**
     * Sends the relay server the list of target RTMP URLs. A platform whose settings hold no RTMP
     * URL is left out of the list without failing the round. On success the chain continues with
     * fetchStreamAddress; on failure onMulticastError ends the fetch.
     */
    private void updateMulticastInfo() {
        Logger.info("multism", "updateMulticastInfo");
        // Cleared so a repeated round does not keep entries from the previous one.
        platformInfos.clear();

        MulticastState settings = multicastState;
        if (settings.isPlatformEnabled(1)) {
            String streamUrl = settings.youtube.getRtmpUrl();
            if (streamUrl != null) {
                MulticastListRequest.PlatformEntry platformInfo = new MulticastListRequest.PlatformEntry();
                // Every entry is sent with type 1; the platforms are told apart by name and value.
                platformInfo.type = 1;
                platformInfo.name = "youtube";
                platformInfo.value = streamUrl;
                platformInfos.add(platformInfo);
            }
        }

        if (settings.isPlatformEnabled(2)) {
            String streamUrl = settings.facebook.getRtmpUrl();
            if (streamUrl != null) {
                MulticastListRequest.PlatformEntry platformInfo = new MulticastListRequest.PlatformEntry();
                platformInfo.type = 1;
                platformInfo.name = "facebook";
                platformInfo.value = streamUrl;
                platformInfos.add(platformInfo);
            }
        }

        if (settings.isPlatformEnabled(4)) {
            String streamUrl = settings.twitch.getRtmpUrl();
            if (streamUrl != null) {
                MulticastListRequest.PlatformEntry platformInfo = new MulticastListRequest.PlatformEntry();
                platformInfo.type = 1;
                platformInfo.name = "twitch";
                platformInfo.value = streamUrl;
                platformInfos.add(platformInfo);
            }
        }

        for (MulticastListRequest.PlatformEntry platformInfo : platformInfos) {
            Logger.info("multism", "update url:" + platformInfo.value);
        }
        MulticastListRequest request = new MulticastListRequest(platformInfos, settings, new BaseRequest.Listener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse body) {
                Logger.info("multism", "updateMulticastInfo: onResponse");
                onMulticastInfoUpdated();
            }

            @Override
            public void onFailure(String message) {
                Logger.info("multism", "updateMulticastInfo  onFailure" + message);
                onMulticastError(message);
            }
        });
        request.start();
    }

    private void onMulticastInfoUpdated() {
        fetchStreamAddress();
    }

    /**
     * Shared failure path of both server requests. Stream listeners hear the reason first, then
     * the base session is told the fetch failed.
     */
    private void onMulticastError(String message) {
        for (StreamAddressListener streamListener : streamListeners) {
            streamListener.onStreamAddressFailed(message);
        }
        onFetchFailed();
    }

    /**
     * Second server step. The returned token is stored as the relay RTMP URL on multicastState
     * before the listeners are told and onFetchSuccess runs, so the publisher can use it. A null
     * token is routed to onFailure.
     */
    private void fetchStreamAddress() {
        Logger.info("multism", "fetchStreamAddress");
        MulticastTokenRequest mMulticastTokenRequest = new MulticastTokenRequest(multicastState, new BaseRequest.Listener<TokenResponse>() {
            @Override
            public void onSuccess(TokenResponse response) {
                String token = response.token;
                if (token == null) {
                    onFailure("result is null:");
                    return;
                }
                Logger.info("multism", "fetchStreamAddress:onResponse");
                multicastState.setRtmpUrl(token);
                for (StreamAddressListener streamListener : streamListeners) {
                    streamListener.onStreamAddressReady();
                }
                onFetchSuccess();
            }

            @Override
            public void onFailure(String message) {
                Logger.info("multism", "fetchStreamAddress:onFailure:" + message);
                onMulticastError(message);
            }
        });
        mMulticastTokenRequest.start();
    }

    /**
     * One status poll, run from StatusCheckHandler. A missing or empty list is only logged, and so
     * is a failed request; the next poll is still scheduled.
     */
    private void checkStreamStatus() {
        Logger.info("multism", "checkStreamStatus");
        new MulticastSessionRequest(multicastState, new BaseRequest.Listener<StatusListResponse>() {
            @Override
            public void onSuccess(StatusListResponse result) {
                ArrayList<StatusItem> statuses = result.statuses;
                if (statuses == null || statuses.isEmpty()) {
                    Logger.info("multism", "check status success, result is null or empty");
                } else {
                    dispatchPlatformStatus(statuses);
                }
            }

            @Override
            public void onFailure(String reason) {
                Logger.info("multism", "check status failed." + reason);
            }
        }).start();
    }

    /**
     * Order matters here. The superclass publishes first, then donation widgets and receivers are
     * set up, and the server start request goes out 3000 ms later through publishRunnable.
     */
    @Override
    protected void publishStream(com.live.rtmp.client.RtmpStreamInfo target) {
        super.publishStream(target);
        prepareDonationAndPlatforms();
        registerReceivers(DuRecorderApplication.getAppContext());
        Logger.info("multism", "publishingStream");
        ThreadUtils.runOnWorkerThreadDelayed(publishRunnable, 3000);
        LiveEventReporter.reportStartResult(LiveToolsPrefs.isVipGranted(), true);
    }

    /**
     * Once encoding starts, the per-platform stopped flags are cleared and the chat listener and
     * status poll begin. All of this runs on the UI thread, where onPublishStop and onPublishError
     * post their cleanup.
     */
    @Override
    public void onPublishEncodeStart(LivePublisher publisher) {
        super.onPublishEncodeStart(publisher);
        ThreadUtils.runOnUiThread(() -> {
            youtubeStopped = false;
            facebookStopped = false;
            twitchStopped = false;
            registerMessageListener();
            startStatusThread();
        });
        MulticastEventReporter.reportLiveResolution(createStreamConfig().resolution.name);
    }

    /**
     * Cleanup is posted to the UI thread, where onPublishEncodeStart did its setup, while the
     * superclass is told at once.
     */
    @Override
    public void onPublishStop(LivePublisher publisher, int code, long duration) {
        ThreadUtils.runOnUiThread(() -> {
            unregisterMessageListener();
            stopStatusThread();
            ThreadUtils.cancelTask(publishRunnable);
        });
        super.onPublishStop(publisher, code, duration);
    }

    @Override
    public void onPublishError(LivePublisher publisher, String action, Exception e) {
        ThreadUtils.runOnUiThread(() -> {
            unregisterMessageListener();
            stopStatusThread();
            ThreadUtils.cancelTask(publishRunnable);
        });
        super.onPublishError(publisher, action, e);
    }

    // Polls the server for the per-platform stream status every five minutes on a background thread.
    private void startStatusThread() {
        // Any earlier poll thread is stopped first, so at most one exists at a time. The first
        // check runs 5 × 60 × 1000 = 300,000 ms after start.
        stopStatusThread();
        checkThread = new HandlerThread("check stream status");
        checkThread.start();
        statusHandler = new StatusCheckHandler(checkThread.getLooper());
        statusHandler.sendEmptyMessageDelayed(0, 5 * 60 * 1000);
    }

    private void stopStatusThread() {
        // removeCallbacksAndMessages(null) drops the pending check. Nulling statusHandler also
        // stops a check that is already running from rescheduling itself, and quit ends the looper
        // thread.
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
            statusHandler = null;
        }
        if (checkThread != null) {
            checkThread.quit();
            checkThread = null;
        }
    }

    private void registerMessageListener() {
        // The chat connection uses the user id chosen by getChatUserId. unregisterMessageListener
        // only removes the listener and does not touch the connection.
        ChatServiceManager.getInstance().connectAsync(getChatUserId(multicastState), null);
        ChatServiceManager.getInstance().addListener(messageListener);
    }

    private void unregisterMessageListener() {
        ChatServiceManager.getInstance().removeListener(messageListener);
    }

    /**
     * The YouTube user id takes priority, then the Facebook record user id. A Twitch-only session
     * uses "0".
     */
    private String getChatUserId(MulticastState config) {
        String recordUserId = "0";
        if (config.isPlatformEnabled(1)) {
            recordUserId = LiveToolsPrefs.getUserId();
        } else if (config.isPlatformEnabled(2)) {
            recordUserId = FacebookPrefs.getInstance().getRecordUserId();
        }
        Logger.info("multism", "uid = " + recordUserId);
        return recordUserId;
    }

    /**
     * A stored resolution id is looked up in LiveCategory.CONFIGS, and the default is used only
     * when no id is stored. An id missing from the map therefore yields null from the lookup.
     */
    @Override
    protected LiveCategory createStreamConfig() {
        LiveCategory info = null;
        String resolution = MultiCastPreferences.getInstance().getResolution();
        if (resolution != null) {
            String id = resolution;
            info = LiveCategory.CONFIGS.get(id);
        } else {
            info = LiveCategory.getDefault();
        }
        return info;
    }

    /**
     * Asks the server to start forwarding, then checks which platformInfos values appear among the
     * URLs it reports as running. Example: three entries with two matching URLs leave one entry,
     * so onPlatformsFailed gets its name and then onStarted runs. No matches give onStartFailed. A
     * response that arrives after the session stopped is dropped.
     */
    private void startMultiStream(MulticastStartCallback callback) {
        Logger.info("multism", "startMultiStream");
        new MulticastLoginRequest(multicastState, new BaseRequest.Listener<UrlListResponse>() {
            @Override
            public void onSuccess(UrlListResponse body) {
                Logger.info("multism", "startMultiStream onResponse:" + isStopped());
                if (isStopped()) {
                    return;
                }
                ArrayList<String> urlList = body.urls;
                if (urlList == null) {
                    onFailure("result is null:");
                    return;
                }
                if (FeatureFlags.debugLog) {
                    Logger.info("multism", "ready to push platform count:" + platformInfos.size() + "real push platform count:" + urlList.size());
                }
                List<MulticastListRequest.PlatformEntry> successInfos = new ArrayList<>();
                for (MulticastListRequest.PlatformEntry item : platformInfos) {
                    Logger.info("multism", "start url:" + item.value);
                    if (urlList.contains(item.value)) {
                        successInfos.add(item);
                    }
                }
                // removeAll changes the shared field: from here on, platformInfos holds only the
                // entries the server did not accept.
                platformInfos.removeAll(successInfos);
                // Some platforms started and some did not: report the names of those left over.
                if (successInfos.size() != 0 && platformInfos.size() != 0) {
                    List<String> failedNames = new ArrayList<>();
                    for (MulticastListRequest.PlatformEntry item : platformInfos) {
                        failedNames.add(item.name);
                    }
                    callback.onPlatformsFailed(failedNames);
                }
                if (successInfos.size() == 0) {
                    callback.onStartFailed();
                } else {
                    callback.onStarted();
                }
            }

            @Override
            public void onFailure(String reason) {
                Logger.info("multism", "startMultiStream onFailure:" + reason);
                callback.onStartFailed();
            }
        }).start();
    }

    /**
     * The superclass runs first. The isLive check then makes the receiver removal and widget
     * teardown run once, even if finishLive is called again.
     */
    @Override
    protected void finishLive() {
        super.finishLive();
        if (!isLive) {
            return;
        }
        isLive = false;
        unregisterReceivers(DuRecorderApplication.getAppContext());
        pauseLiveComponents();
    }

    /**
     * Each state listener gets one onPlatformStopped per enabled platform. Setting finished last
     * keeps any platform callback still in flight from being counted.
     */
    @Override
    protected void releasePublisher() {
        super.releasePublisher();
        for (MulticastStateListener listener : stateListeners) {
            if (multicastState.isPlatformEnabled(1)) {
                listener.onPlatformStopped(1);
            }
            if (multicastState.isPlatformEnabled(2)) {
                listener.onPlatformStopped(2);
            }
            if (multicastState.isPlatformEnabled(4)) {
                listener.onPlatformStopped(4);
            }
        }
        finished = true;
    }

    /**
     * When stopping: tells the server to stop forwarding and only logs the result, calls each
     * platform controller that was created, reports the YouTube stop, and reports the minutes
     * live. Example: 150,000 ms since start gives 150,000 / 1000 / 60 = 2 minutes after integer
     * truncation.
     */
    @Override
    protected void releasePublisherOnStop() {
        super.releasePublisherOnStop();
        MulticastPublishRequest request = new MulticastPublishRequest(multicastState, new BaseRequest.Listener<PlainResponse>() {
            @Override
            public void onSuccess(PlainResponse body) {
                Logger.info("multism", "stopMultiStream body:" + body);
            }

            @Override
            public void onFailure(String reason) {
                Logger.info("multism", "stopMultiStream onFailed:" + reason);
            }
        });
        request.start();
        if (youtubeLive != null) {
            youtubeLive.restart();
        }
        if (facebookLive != null) {
            facebookLive.start();
        }
        if (twitchLive != null) {
            twitchLive.cancel();
        }

        if (multicastState.isPlatformEnabled(1)) {
            ThreadUtils.runOnWorkerThread(() -> {
                MultiLiveStatusController statusController = (MultiLiveStatusController) LiveManager.getDataProvider();
                // The data provider is cast to MultiLiveStatusController, and a null provider
                // reports a live state of 0.
                int online = statusController != null ? statusController.getYoutubeLiveState() : 0;
                LiveReporter.reportStop(multicastState.youtube, online);
            });
        }
        if (startTime > 0) {
            int duration = (int) ((System.currentTimeMillis() - startTime) / 1000 / 60);
            MulticastEventReporter.reportLiveDuration(duration);
            com.valravan.videorecording.screen.recorder.main.stats.EventReporter.reportMulticastLiveDuration(duration);
        }
    }

    /**
     * Releases the shared pollers held by LiveManager, closes the tools dialog and shows the ended
     * toast. The subscribe guide appears only for sessions that included YouTube.
     */
    @Override
    protected void onLiveEnded(Context context) {
        IntervalPoller dataProvider = LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.dispose();
        }
        LivePoller commentService = LiveManager.getCommentService();
        if (commentService != null) {
            commentService.dispose();
        }
        LiveToolsDialog.dismiss();
        ToastUtil.showToastRes(R.string.durec_live_ended);
        if (multicastState != null && multicastState.isPlatformEnabled(1)) {
            SubscribeGuide.showSubscribeGuide(context);
        }
    }

    /**
     * Donation widgets are tied to YouTube: nothing starts unless YouTube is enabled and the
     * overlay check passes. pauseLiveComponents undoes the same steps.
     */
    private void prepareDonationAndPlatforms() {
        Context context = DuRecorderApplication.getAppContext();
        if (multicastState == null || !multicastState.isPlatformEnabled(1)) {
            return;
        }
        if (!ChannelManager.getHandler().checkOverlayOp(context)) {
            return;
        }
        prepareYoutubeOnly();
        startDonationBadge();
        initDonationFeature();
        DonationRankManager.start();
    }

    /**
     * The overlay check is repeated here because showLiveComponents calls this directly after a
     * drag.
     */
    private void initDonationFeature() {
        Context context = DuRecorderApplication.getAppContext();
        if (!ChannelManager.getHandler().checkOverlayOp(context)) {
            return;
        }
        DonationFloatManager.register();
    }

    private void releaseDonationPrompt() {
        DonationFloatManager.unregister();
    }

    private void startDonationBadge() {
        LiveGoalManager.getInstance().start();
    }

    private void stopDonationBadge() {
        LiveGoalManager.getInstance().stop();
    }

    /**
     * Mirror of prepareDonationAndPlatforms, run from finishLive, with the same YouTube guard.
     */
    private void pauseLiveComponents() {
        if (multicastState == null || !multicastState.isPlatformEnabled(1)) {
            return;
        }
        DonationRankManager.stop();
        stopDonationBadge();
        releaseDonationPrompt();
    }

    /**
     * Used while widgets are dragged: the rank and goal widgets are hidden and the donation prompt
     * is unregistered, rather than stopped. showLiveComponents reverses each step.
     */
    private void hideLiveComponents() {
        if (multicastState == null || !multicastState.isPlatformEnabled(1)) {
            return;
        }
        DonationRankManager.setRankVisible(false);
        LiveGoalManager.getInstance().setEnabled(false);
        releaseDonationPrompt();
    }

    private void showLiveComponents() {
        if (multicastState == null || !multicastState.isPlatformEnabled(1)) {
            return;
        }
        DonationRankManager.setRankVisible(true);
        LiveGoalManager.getInstance().setEnabled(true);
        initDonationFeature();
    }

    /**
     * Called from publishStream. The adjust actions go through LocalBroadcastManager, which only
     * carries in-process broadcasts. Screen on/off are registered on the application context,
     * since those system broadcasts reach only receivers registered at runtime.
     */
    private void registerReceivers(Context context) {
        if (!receiversRegistered) {
            receiversRegistered = true;
            IntentFilter filter = new IntentFilter("action_start_adjust_live_component_location");
            filter.addAction("action_complete_adjust_live_component_location");
            LocalBroadcastManager.getInstance(context).registerReceiver(adjustReceiver, filter);
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            context.getApplicationContext().registerReceiver(adjustReceiver, screenFilter);
        }
    }

    /**
     * Called from finishLive; both registrations of the one receiver are removed together.
     */
    private void unregisterReceivers(Context context) {
        if (receiversRegistered) {
            receiversRegistered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(adjustReceiver);
            context.getApplicationContext().unregisterReceiver(adjustReceiver);
        }
    }

    /**
     * One-shot: the anonymous receiver shows the toast on the first unlock, then unregisters
     * itself.
     */
    private void registerScreenUnlockReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        DuRecorderApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ToastUtil.showToastRes(R.string.durec_stop_live_for_screen_off);
                DuRecorderApplication.getAppContext().unregisterReceiver(this);
            }
        }, filter);
    }

    /**
     * Updates the per-platform stopped flags from a status list, then either stops the live or
     * broadcasts the statuses. An item matches a platform by exact RTMP URL or by the platform
     * name appearing in its forward URL, tried in YouTube, Facebook, Twitch order, so an item
     * matches at most one. A null item ends the method with no broadcast and no stop check.
     */
    private void dispatchPlatformStatus(List<StatusItem> statuses) {
        if (statuses == null || statuses.size() <= 0) {
            return;
        }
        Intent intent = new Intent("action_multi_live_status");
        for (int i = 0; i < statuses.size(); i++) {
            StatusItem item = statuses.get(i);
            if (item == null) {
                return;
            }
            Logger.info("multism", item.toString());
            MulticastState settings = multicastState;
            if (settings.isPlatformEnabled(1) && (TextUtils.equals(item.forwardUrl, settings.youtube.getRtmpUrl()) || matchesPlatform(item.forwardUrl, "youtube"))) {
                intent.putExtra("youtube", item.status);
                // The stopped toast and disconnect report fire only on the change to status 0. A
                // repeated 0 stays silent, and a later non-zero status clears the flag.
                if (!isYoutubeStopped()) {
                    if (item.status == 0) {
                        ToastUtil.showLongToastRes(R.string.durec_ytb_live_stopped);
                        MulticastEventReporter.reportPlatformDisconnect("youtube");
                    }
                }
                youtubeStopped = item.status == 0;
            } else if (settings.isPlatformEnabled(2) && (TextUtils.equals(item.forwardUrl, settings.facebook.getRtmpUrl()) || matchesPlatform(item.forwardUrl, "facebook"))) {
                intent.putExtra("facebook", item.status);
                if (!isFacebookStopped()) {
                    if (item.status == 0) {
                        ToastUtil.showLongToastRes(R.string.durec_fb_live_stopped);
                        MulticastEventReporter.reportPlatformDisconnect("facebook");
                    }
                }
                facebookStopped = item.status == 0;
            } else if (settings.isPlatformEnabled(4) && (TextUtils.equals(item.forwardUrl, settings.twitch.getRtmpUrl()) || matchesPlatform(item.forwardUrl, "twitch"))) {
                intent.putExtra("twitch", item.status);
                if (!isTwitchStopped()) {
                    if (item.status == 0) {
                        ToastUtil.showLongToastRes(R.string.durec_twitch_live_stopped);
                        MulticastEventReporter.reportPlatformDisconnect("twitch");
                    }
                }
                twitchStopped = item.status == 0;
            }
        }
        // When every enabled platform reads as stopped, the live ends and no broadcast is sent.
        // Otherwise "action_multi_live_status" goes out with one extra per matched platform.
        if (allPlatformsStopped()) {
            stopLive();
            MulticastEventReporter.reportStopLiveFail("all_platform_stop");
            com.valravan.videorecording.screen.recorder.main.stats.EventReporter.reportMulticastStopLiveFail("all_platform_stop");
            Logger.info("multism", "all platform has stopped by chat message or check status thread");
        } else {
            LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * Plain substring test: for example, a forward URL containing "twitch" matches type "twitch".
     * Empty inputs never match.
     */
    private boolean matchesPlatform(String forwardUrl, String type) {
        if (TextUtils.isEmpty(forwardUrl) || TextUtils.isEmpty(type)) {
            return false;
        }
        return forwardUrl.contains(type);
    }

    public boolean isYoutubeStopped() {
        return youtubeStopped;
    }

    public boolean isFacebookStopped() {
        return facebookStopped;
    }

    public boolean isTwitchStopped() {
        return twitchStopped;
    }

    /**
     * Starts at true and ANDs in each enabled platform's flag, so with no platform enabled it
     * returns true.
     */
    private boolean allPlatformsStopped() {
        boolean allStop = true;
        if (multicastState.isPlatformEnabled(1)) {
            allStop &= youtubeStopped;
        }
        if (multicastState.isPlatformEnabled(2)) {
            allStop &= facebookStopped;
        }
        if (multicastState.isPlatformEnabled(4)) {
            allStop &= twitchStopped;
        }
        return allStop;
    }

    /**
     * Maps the platform codes to names for log lines; any other code gives an empty string.
     */
    private String platformName(int platform) {
        String platformName = "";
        switch (platform) {
            case 1:
                platformName = "youtube";
                break;
            case 2:
                platformName = "facebook";
                break;
            case 4:
                platformName = "twitch";
                break;
            default:
                platformName = "";
        }
        return platformName;
    }

    /**
     * Returned to the base class as this session type's tag.
     */
    @Override
    protected String getLiveTag() {
        return "multicast";
    }

    private void prepareYoutubeOnly() {
    }

    /**
     * Tells listeners whether the relay token step finished: ready once the token is stored, or
     * failed with the reason from either server request.
     */
    public interface StreamAddressListener {
        void onStreamAddressReady();

        void onStreamAddressFailed(String reason);
    }

    /**
     * onFinished is called only when a setup round fails in checkAllPlatforms. The other three
     * methods carry the platform code 1, 2 or 4.
     */
    public interface MulticastStateListener {
        void onFinished();

        void onPlatformStarting(int platform);

        void onPlatformStarted(int platform);

        void onPlatformStopped(int platform);
    }

    /**
     * Result of startMultiStream. onPlatformsFailed comes only when some but not all entries were
     * accepted, and onStarted follows it. onStartFailed comes when none were accepted or the
     * request failed.
     */
    protected interface MulticastStartCallback {
        void onStarted();

        void onPlatformsFailed(List<String> platforms);

        void onStartFailed();
    }

    /**
     * Runs each status check on the poll thread's looper, then re-arms for another 300,000 ms as
     * long as statusHandler is still set.
     */
    private class StatusCheckHandler extends Handler {

        public StatusCheckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            checkStreamStatus();
            if (statusHandler != null) {
                statusHandler.sendEmptyMessageDelayed(0, 5 * 60 * 1000);
            }
        }
    }

    // Stops the live stream once it has run for MAX_DURATION_MS.
    private class DurationMonitor {
        Handler handler;

        /**
         * The main-looper handler is created on first use. Message 1 is removed before it is sent
         * again, so re-arming restarts the full 21,600,000 ms count instead of adding a second
         * timer.
         */
        void startMonitor() {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only message 1 is used. When it fires, the user is told of the six-hour
                        // limit, the live stops and the reason is reported.
                        if (msg.what == 1) {
                            Logger.info("multism", "time monitor stopLive");
                            ToastUtil.showLongToastRes(R.string.durec_live_no_more_than_6_hours);
                            stopLive();
                            MulticastEventReporter.reportStopLiveFail("live_duration_overtime");
                            com.valravan.videorecording.screen.recorder.main.stats.EventReporter.reportMulticastStopLiveFail("live_duration_overtime");
                        }
                    }
                };
            }
            int delay = MAX_DURATION_MS;
            Logger.info("multism", "startMonitor:" + delay);
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, delay);
        }

        /**
         * Cancels the pending timeout so a stopped session is not stopped again by the monitor.
         */
        void stopMonitor() {
            Logger.info("multism", "stopMonitor");
            handler.removeMessages(1);
        }
    }
}
