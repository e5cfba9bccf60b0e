/*
 * Runs a YouTube live session on top of LivePlatformPresenter. fetchLiveInfo asks a
 * BroadcastController, built once and then reused, to create the broadcast, and turns each outcome
 * into a LiveStateListener callback, a failure report and onFetchSuccess or onFetchFailed. Once
 * the stream is published, publishStream starts the viewer poller, the subscription and goal
 * sources, the donation overlays and a local receiver for component-relocation broadcasts.
 * finishLive undoes these once per session, and onLiveEnded hands the collected URLs and donation
 * total to the result screen. params keeps the BroadcastSettings that is also passed to the base
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.view.View;

import com.live.rtmp.client.RtmpStreamInfo;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalDataHelper;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.DonationFloatManager;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.DonationRankManager;
import com.valravan.videorecording.screen.recorder.main.donation.ui.widget.LiveGoalManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession.LiveState;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.SubscriptionListSource;
import com.valravan.videorecording.screen.recorder.main.live.platforms.base.LivePlatformPresenter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeLiveResultActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.LiveToolsDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeViewerPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.livereport.LiveReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeLiveHelper;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.analytics.LiveToolsEvents;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class YouTubeLiveController extends LivePlatformPresenter {

    /**
     * These settings build the BroadcastController and go with the start and stop reports sent to
     * LiveReporter.
     */
    private BroadcastSettings params;
    /**
     * Created on the first fetchLiveInfo and reused after that; releasePublisher cancels it and
     * releasePublisherOnStop restarts it, and both skip it while it is still null.
     */
    protected BroadcastController liveStarter;
    /**
     * Backed by a ConcurrentHashMap, so iterating in the start callbacks does not throw if a
     * listener is added or removed meanwhile; a listener added twice is held once, and a null
     * listener throws NullPointerException.
     */
    private Set<LiveStateListener> listeners;

    // Hides the live components while their location is being adjusted and shows them again afterwards
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        // Only the two actions registered in registerLocationReceiver arrive here; any other
        // action matches neither branch and does nothing.
        @Override
        public void onReceive(Context context, Intent intent) {
            Context appContext = context.getApplicationContext();
            String action = intent.getAction();
            if ("action_start_adjust_live_component_location".equals(action)) {
                // The UI controller must be non-null here, because its methods are called without
                // a check.
                BaseLiveFragment uiController = LiveManager.getUiController();
                if (uiController.isCommentsOpen()) {
                    uiController.closeComments(DuRecorderApplication.getAppContext());
                }
                // Live info is hidden only when pausing is allowed, the same condition under which
                // the complete branch shows it again.
                if (LiveSettings.getInstance().isPauseAllowed()) {
                    uiController.hideLiveInfo(DuRecorderApplication.getAppContext());
                }
                //hide the camera
                if (CameraManager.getInstance(appContext).isCameraShown()) {
                    CameraManager.getInstance(appContext).suspend();
                }
                // Feature 62 stays stopped while the adjustment lasts; the complete branch starts
                // it again with brush_type set to drag.
                FloatingToolController.stopFeatures(62);
                // Hides the rank and goal views and unregisters the donation float, but keeps the
                // rank and goal managers running so enableDonationUi can bring them back.
                restoreDonationUi();
            } else if ("action_complete_adjust_live_component_location".equals(action)) {

                //show the camera again
                CameraManager.getInstance(appContext).refresh();

                BaseLiveFragment uiController = LiveManager.getUiController();
                if (LiveSettings.getInstance().isLiveActive()) {//need refresh the chat list frame
                    uiController.openComments(DuRecorderApplication.getAppContext());
                }

                if (LiveSettings.getInstance().isPauseAllowed()) {
                    uiController.showLiveInfo(DuRecorderApplication.getAppContext());
                    // After live info is shown again, comments are set GONE when YouTube is the
                    // selected platform and VISIBLE otherwise.
                    if (LiveManager.isSelected(LiveManager.Platform.YOUTUBE)) {
                        uiController.setCommentsVisibility(View.GONE);
                    } else {
                        uiController.setCommentsVisibility(View.VISIBLE);
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putString("brush_type", "drag");
                // Restarts the feature stopped when the adjustment began, passing the drag brush
                // type in the bundle.
                FloatingToolController.startFeatures(62, bundle);

                if (LiveSettingPrimary.getInstance().isPrimaryEnabled()) {//订阅数据
                    // The subscription source follows the primary setting here, so it is stopped
                    // when that setting is off even if it ran before the adjustment.
                    SubscriptionListSource.getInstance().start();
                } else {
                    SubscriptionListSource.getInstance().stop();
                }
                // Shows the rank and goal views again and re-registers the donation float; the
                // float still depends on the overlay check in broadcastLiveStart.
                enableDonationUi();
            }
        }
    };

    /**
     * Lets registerLocationReceiver register the receiver at most once, and lets
     * unregisterLocationReceiver act only while it is registered.
     */
    private boolean receiverRegistered = false;

    public YouTubeLiveController(BroadcastSettings config) {
        super(config);
        params = config;
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    public void fetchLiveInfo() {
        if (liveStarter == null) {
            liveStarter = new BroadcastController(params);
        }
        // Every failure callback except onTimeout returns without effect unless the base state is
        // PREPARED. Each callback that goes on notifies all listeners, reports a failure tag and
        // then calls onFetchFailed; onLiveCreated reports success and calls onFetchSuccess.
        liveStarter.start(new BroadcastController.Listener() {
            @Override
            public void onLiveCreated() {
                Logger.info("tybsm", "onLiveStartSuccess");
                LiveEventReporter.reportYoutubeCreateApiSuccess();
                onFetchSuccess();
            }

            @Override
            public void onTimeout() {
                // Timeout has no state check, so listeners are told and onFetchFailed runs
                // whatever the current state is.
                Logger.info("tybsm", "Live start live TimeOut");
                for (LiveStateListener l : listeners) {
                    l.onTimeout();
                }
                LiveEventReporter.reportYoutubeStartFailed("timeout");
                onFetchFailed();
            }

            @Override
            public void onUnauthorized() {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onNullError();
                }
                LiveEventReporter.reportYoutubeStartFailed("Null");
                onFetchFailed();
            }

            @Override
            public void onQuotaExceeded() {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onQuotaExceeded();
                }
                LiveEventReporter.reportYoutubeStartFailed("QuotaExceeded");
                onFetchFailed();
            }

            @Override
            public void onLiveNotEnabled() {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onNeedEnable();
                }
                LiveEventReporter.reportYoutubeStartFailed("NeedEnable");
                onFetchFailed();
            }

            @Override
            public void onServerError() {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onServerError();
                }
                LiveEventReporter.reportYoutubeStartFailed("ServerError");
                onFetchFailed();
            }

            @Override
            public void onInvalidTitle(String reason) {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onInvalidTitle(reason);
                }
                LiveEventReporter.reportYoutubeStartFailed("InvalidTitle");
                onFetchFailed();
            }

            @Override
            public void onInvalidDescription(String reason) {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onInvalidDesc(reason);
                }
                LiveEventReporter.reportYoutubeStartFailed("InvalidDesc");
                onFetchFailed();
            }

            @Override
            public void onInvalidTags(String reason) {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onInvalidEndTime(reason);
                }
                LiveEventReporter.reportYoutubeStartFailed("InvalidEndTime");
                onFetchFailed();
            }

            @Override
            public void onAuthIntent(Intent intent) {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onNeedAuth(intent);
                }
                LiveEventReporter.reportYoutubeStartFailed("NeedAuth");
                onFetchFailed();
            }

            @Override
            public void onRetryRequired() {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onAccountEmpty();
                }
                // The tag joins the GET_ACCOUNTS permission check result, device model, SDK level
                // and ROM version with underscores; a granted permission gives "account_empty:0_",
                // followed by the model, SDK number and ROM version.
                LiveEventReporter.reportYoutubeStartFailed("account_empty:" + PermissionChecker.checkCallingOrSelfPermission(DuRecorderApplication.getAppContext(), Manifest.permission.GET_ACCOUNTS) + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT + "_" + SystemUtils.getRomVersion());
                onFetchFailed();
            }

            @Override
            public void onErrorMessage(Exception e,String message) {
                if (state != LiveState.PREPARED) return;
                for (LiveStateListener l : listeners) {
                    l.onOtherError(message);
                }
                LiveEventReporter.reportYoutubeStartFailed("OtherException_" + message);
                // Sends a code, reason and message report only when e is a
                // YouTubeJsonResponseException; listeners still get only the message string.
                reportError(e);
                onFetchFailed();
            }

        });
    }

    @Override
    protected void onLiveEnded(Context context) {
        // The thumbnail and video URLs come from config, and the viewer and like URLs come from
        // the pollers before either poller is disposed.
        BaseApiRequest meta = config;
        String thumbnail = meta.getThumbnailUrl();
        String videoUrl = meta.getVideoUrl();
        IntervalPoller poller = LiveManager.getDataProvider();
        // With no data provider the viewer URL is the string "0"; the like URL below defaults to
        // "0" in the same way when there is no comment service.
        String viewerUrl = poller != null ? poller.getSourceUrl() : "0";
        String likeUrl = "0";
        LivePoller like = LiveManager.getCommentService();
        if (like != null) {
            likeUrl = like.getSourceUrl();
        }
        if (poller != null) {
            poller.dispose();
        }
        if (like != null) {
            like.dispose();
        }
        String formatTotal = null;
        // The donation total is computed only when live is enabled in the settings, and
        // YoutubeLiveHelper's flag is set to whether a total came back. Otherwise formatTotal
        // stays null and the result screen receives null.
        if (((BroadcastSettings) config).isLiveEnabled()) {
            formatTotal = DonationFloatManager.formatTotal();
            YoutubeLiveHelper.setLiveEnabled(formatTotal != null);
        }
        // The tools dialog closes before the result activity opens.
        LiveToolsDialog.dismiss();
        YoutubeLiveResultActivity.start(context, thumbnail, videoUrl, viewerUrl, likeUrl, formatTotal);
    }

    @Override
    protected boolean isAudioEnabled() {
        // Audio is enabled by LiveSettings.isLiveNotifyAllowed, with no separate audio setting
        // read here.
        return LiveSettings.getInstance().isLiveNotifyAllowed();
    }

    @Override
    protected void publishStream(RtmpStreamInfo sp) {
        super.publishStream(sp);
        // The data provider must be a YoutubeViewerPoller or null; any other type fails this cast,
        // and null just skips starting it.
        YoutubeViewerPoller pollingSource = (YoutubeViewerPoller) LiveManager.getDataProvider();
        if (pollingSource != null) {
            pollingSource.start(null);
        }
        SubscriptionListSource.getInstance().start();
        GoalDataHelper.getInstance().start();
        // The donation overlays start only if the overlay permission check passes. Registering the
        // receiver again on a later publish has no effect because of receiverRegistered.
        reportConnected();
        registerLocationReceiver(DuRecorderApplication.getAppContext());

        LiveEventReporter.reportYoutubeConnectSuccess();
        EventReporter.reportSuccessEvent("youtube_publishing_stream_success");
        LiveEventReporter.reportPrivacy("YouTube", LiveSettings.getInstance().getPrivacyStatus());
        LiveToolsPrefs.setLiveEmbed(params.isLiveEnabled());
        // LiveReporter.reportStart runs on a background thread, so the work above does not wait
        // for it.
        ThreadUtils.runInBackground(() -> LiveReporter.reportStart(params));
        if (LiveToolsPrefs.isFirstLive()) {
            // The flag is cleared before the event is reported, so the first-live success goes out
            // only while the preference still reads true.
            LiveToolsPrefs.setFirstLive(false);
            LiveToolsEvents.reportFirstLiveSuccess();
        }
        LiveEventReporter.reportStartSuccess("YouTube");
        LiveEventReporter.reportStartResult(LiveToolsPrefs.isVipGranted(), false);
    }

    @Override
    protected void finishLive() {
        // super.finishLive always runs. The cleanup below runs only while isLive is true and then
        // clears it, so a second call does only the base-class work.
        super.finishLive();

        if (!isLive) {
            return;
        }
        isLive = false;
        SubscriptionListSource.getInstance().stop();
        GoalDataHelper.getInstance().stop();
        unregisterLocationReceiver(DuRecorderApplication.getAppContext());
        // Unlike restoreDonationUi, this stops the rank manager and the goal bubble outright
        // instead of just hiding them.
        resetDonationUi();
    }

    private void reportConnected() {
        Context context = DuRecorderApplication.getAppContext();
        // Without the overlay permission, none of the donation pieces start: not the bubble, the
        // float or the rank manager.
        if (!ChannelManager.getHandler().checkOverlayOp(context)) {
            return;
        }
        showDonationBubble();
        broadcastLiveStart();
        DonationRankManager.start();
    }

    private void broadcastLiveStart() {
        Context context = DuRecorderApplication.getAppContext();
        // The check repeats here because enableDonationUi also reaches this after a relocation,
        // not only reportConnected.
        if (!ChannelManager.getHandler().checkOverlayOp(context)) {
            return;
        }
        DonationFloatManager.register();
    }

    private void broadcastLiveStop() {
        DonationFloatManager.unregister();
    }

    private void showDonationBubble() {
        LiveGoalManager.getInstance().start();
    }

    private void hideDonationBubble() {
        LiveGoalManager.getInstance().stop();
    }

    private void resetDonationUi() {
        DonationRankManager.stop();
        hideDonationBubble();
        broadcastLiveStop();
    }

    private void restoreDonationUi() {
        // Only hides and disables, leaving the managers running so enableDonationUi can restore
        // them; resetDonationUi is the one that stops them.
        DonationRankManager.setRankVisible(false);
        LiveGoalManager.getInstance().setEnabled(false);
        broadcastLiveStop();
    }

    private void enableDonationUi() {
        DonationRankManager.setRankVisible(true);
        LiveGoalManager.getInstance().setEnabled(true);
        broadcastLiveStart();
    }

    private void registerLocationReceiver(Context context) {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter stopFilter = new IntentFilter("action_start_adjust_live_component_location");
            stopFilter.addAction("action_complete_adjust_live_component_location");
            // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
            // in this process are delivered.
            LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver, stopFilter);
        }
    }

    private void unregisterLocationReceiver(Context context) {
        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);
        }
    }

    @Override
    protected void onLiveMessage(String dialogMessage) {
        // Connection failure messages are reported here; nothing else is done with them.
        LiveEventReporter.reportYoutubeConnectFailure(dialogMessage);
    }

    @Override
    protected void onLiveError(String message, Throwable t) {
        LiveEventReporter.reportException("YouTube", message, t);
    }

    @Override
    protected LiveCategory createStreamConfig() {
        // The stored resolution string is the lookup key in LiveCategory.CONFIGS, and only a null
        // resolution falls back to LiveCategory.getDefault().
        String ct = LiveSettings.getInstance().getResolution();
        Logger.info("tybsm", "Get config :" + ct);
        if (ct == null) {
            return LiveCategory.getDefault();
        }
        return LiveCategory.CONFIGS.get(ct);
    }

    @Override
    protected void releasePublisher() {
        super.releasePublisher();
        if (liveStarter != null) {
            // Cancels the BroadcastController after the base release; nothing is cancelled if
            // fetchLiveInfo never ran.
            liveStarter.cancel();
        }
    }

    @Override
    protected void releasePublisherOnStop() {
        super.releasePublisherOnStop();
        if (liveStarter != null) {
            // On stop the controller is restarted, not cancelled as in releasePublisher.
            liveStarter.restart();
        }
        // The stop report runs in the background with poller.getMaxViewCount(), or 0 when there is
        // no data provider; a poller returning 120 sends 120.
        ThreadUtils.runInBackground(() -> {
            YoutubeViewerPoller poller = (YoutubeViewerPoller) LiveManager.getDataProvider();
            int max = poller != null ? poller.getMaxViewCount() : 0;
            LiveReporter.reportStop(params, max);
        });
    }

    /**
     * Listeners receive only the failure callbacks from fetchLiveInfo; adding the same listener
     * twice keeps one entry.
     */
    public void addListener(LiveStateListener liveStateListener) {
        listeners.add(liveStateListener);
    }

    public void removeListener(LiveStateListener liveStateListener) {
        listeners.remove(liveStateListener);
    }

    private void reportError(Exception e) {
        // Other exception types are ignored. For the JSON type, the wrapper supplies the numeric
        // code, reason and message sent in a single report.
        if (e instanceof YouTubeJsonResponseException) {
            YouTubeJsonResponseException jsonError = (YouTubeJsonResponseException) e;
            YoutubeErrorWrapper youtubeError = new YoutubeErrorWrapper(jsonError);
            int code = youtubeError.getCode();
            String message = youtubeError.getMessage();
            String reason = youtubeError.getReason();
            LiveEventReporter.reportYoutubeStartException(code, reason, message);
        }
    }

    @Override
    protected String getLiveTag() {
        // This matches the "YouTube" tag used in reportStartSuccess, reportPrivacy and
        // reportException above.
        return "YouTube";
    }

    /**
     * Each method matches one failure outcome of fetchLiveInfo and is called on every registered
     * listener; there is no success callback.
     */
    public interface LiveStateListener {
        void onNullError();

        void onNeedAuth(Intent intent);

        void onInvalidTitle(String message);

        void onTimeout();

        void onInvalidDesc(String message);

        void onQuotaExceeded();

        void onInvalidEndTime(String time);

        void onNeedEnable();

        void onOtherError(String message);

        void onServerError();

        void onAccountEmpty();
    }
}
