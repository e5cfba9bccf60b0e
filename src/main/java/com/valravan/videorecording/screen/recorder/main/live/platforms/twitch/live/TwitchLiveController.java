/*
 * Drives a Twitch live session on top of LivePlatformPresenter. fetchLiveInfo asks the
 * request-package controller with the same simple name for the stream setup, then turns its
 * outcome into onFetchSuccess or onFetchFailed. Registered LiveStateListeners hear about a lost
 * login, a timeout or a start error. The other overrides are Twitch hooks the base presenter
 * calls: stream config from the saved resolution, audio from the shared auto-live setting, success
 * and failure reporting, and teardown of the viewer poller, chat and tool dialog when the live
 * ends. The release hooks cancel any request the starter still has running.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.base.LivePlatformPresenter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat.ChatManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.viewer.TwitchViewerCountPoller;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TwitchLiveController extends LivePlatformPresenter {
    /**
     * Backed by ConcurrentHashMap, so callbacks can iterate it while other code adds or removes
     * listeners without a ConcurrentModificationException; adding the same listener twice keeps
     * one entry.
     */
    private Set<LiveStateListener> listeners;
    /**
     * Created lazily on the first fetchLiveInfo and reused after that; the release hooks cancel
     * through it only once it exists.
     */
    protected com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchLiveController liveStarter;
    private LiveConfig manager;

    public TwitchLiveController(LiveConfig provider) {
        super(provider);

        this.manager = provider;
        this.listeners = Collections.newSetFromMap(new ConcurrentHashMap<LiveStateListener, Boolean>());
    }

    @Override
    public void fetchLiveInfo() {
        // One starter object serves repeated fetches; each start call passes a fresh callback that
        // closes over this controller.
        if (liveStarter == null) {
            liveStarter = new com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchLiveController(manager);
        }

        liveStarter.start(new com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchLiveController.LiveListener() {
            @Override
            public void onLiveInfoUpdated() {
                onFetchSuccess();
            }

            // On lost authorisation, listeners are told first, then the stored account is logged
            // out and a new login begins. That login opens the create-live screen when it starts,
            // and any progress report resets the selected platform to UNSELECTED. The fetch still
            // counts as failed.
            @Override
            public void onAuthRemoved() {
                Logger.info("twistm", "onNeedLogin");
                for (LiveStateListener listener : listeners) {
                    listener.onLoginRequired();
                }

                TwitchAccountManager.getInstance().logout(false);
                TwitchAccountManager.getInstance().login(new StateListener() {
                    @Override
                    public void onStart() {
                        TwitchCreateLiveActivity.start(DuRecorderApplication.getAppContext());
                    }

                    @Override
                    public void onProgress(int progress) {
                        LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED);
                    }
                });
                onFetchFailed();
                reportFailure("onNeedLogin");
            }

            @Override
            public void onTimeout() {
                Logger.info("twistm", "Live start live TimeOut");
                for (LiveStateListener listener : listeners) {
                    listener.onTimeout();
                }

                onFetchFailed();
                reportFailure("onTimeout");
            }

            @Override
            public void onError(Exception error) {
                Logger.info("twistm", "onLiveStartFailed" + state);
                // Errors are acted on only while the session is PREPARED; in any other state they
                // are logged and dropped, so no listener is told and onFetchFailed is not called.
                if (state != BaseLiveSession.LiveState.PREPARED) {
                    return;
                }

                Logger.info("twistm", "failed to start live");
                for (LiveStateListener listener : listeners) {
                    listener.onStartFailed(error);
                }
                onFetchFailed();
                // A null error is reported with an empty message, giving the tag
                // "onLiveStartFailed:".
                reportFailure("onLiveStartFailed:" + (error != null ? error.getMessage() : ""));
            }
        });
    }

    /**
     * Every fetch failure shares the event name twitch_live_start_fail and differs only by tag,
     * e.g. "onTimeout" or "onNeedLogin".
     */
    private void reportFailure(String tag) {
        EventReporter.reportFailEvent("twitch_live_start_fail", tag);
    }

    @Override
    protected void onLiveEnded(Context context) {
        // Both counts default to 0, so when no poller or chat service is registered the reports
        // send "0".
        int viewCount = 0;
        int commentCount = 0;

        String streamLink = TwitchLiveSettings.getInstance().getStreamLink();

        // Each value is read before dispose; TwitchViewerCountPoller.dispose resets its count to -1, so
        // reading afterwards would report -1.
        TwitchViewerCountPoller viewerPoller = (TwitchViewerCountPoller) LiveManager.getDataProvider();
        if (viewerPoller != null) {
            viewCount = viewerPoller.getLastCount();
            viewerPoller.dispose();
        }

        // The casts expect LiveManager to hold the Twitch chat manager and viewer poller during a
        // Twitch live; the chat total is read before dispose, the same way as the viewer count.
        ChatManager chatManager = (ChatManager) LiveManager.getCommentService();
        if (chatManager != null) {
            commentCount = chatManager.getNotifiedTotal();
            chatManager.dispose();
        }

        // The floating tool box is closed before the finish, link, visitor and comment reports go
        // out and the ended toast shows.
        LiveToolsDialog.dismiss();
        LiveEventReporter.reportFinish("Twitch");
        LiveEventReporter.reportLink("Twitch", streamLink);
        LiveEventReporter.reportVisitors("Twitch", Integer.toString(viewCount));
        LiveEventReporter.reportComments("Twitch", Integer.toString(commentCount));
        ToastUtil.showToastRes(R.string.durec_live_ended);
    }

    @Override
    protected boolean isAudioEnabled() {
        // Audio follows the auto-live flag, the same setting that LiveToolsDialog's audio switch
        // writes through setAutoLive.
        return TwitchLiveSettings.getInstance().isAutoLiveEnabled();
    }

    @Override
    protected void publishStream(com.live.rtmp.client.RtmpStreamInfo stream) {
        // The base class publishes first; the success events go out only after that call returns
        // without throwing.
        super.publishStream(stream);

        LiveEventReporter.reportTwitchConnectSuccess();
        LiveEventReporter.reportStartSuccess("Twitch");
        EventReporter.reportSuccessEvent("twitch_publishing_stream_success");
    }

    @Override
    protected void onLiveMessage(String message) {
        // Every message the base presenter passes through this hook is reported as a Twitch
        // connect failure.
        LiveEventReporter.reportTwitchConnectFailure(message);
    }

    @Override
    protected LiveCategory createStreamConfig() {
        // With no saved resolution the default category is used; otherwise the saved key is looked
        // up in LiveCategory.CONFIGS.
        String streamCode = TwitchLiveSettings.getInstance().getResolution();
        if (streamCode == null) {
            return LiveCategory.getDefault();
        }

        return LiveCategory.CONFIGS.get(streamCode);
    }

    @Override
    protected void releasePublisher() {
        // The plain release cancels the starter with cancelRequest, while the stop path uses
        // cancel. Both run after the base release and skip the starter if no fetch ever created
        // it.
        super.releasePublisher();
        if (liveStarter != null) {
            liveStarter.cancelRequest();
        }
    }

    @Override
    protected void releasePublisherOnStop() {
        super.releasePublisherOnStop();
        if (liveStarter != null) {
            liveStarter.cancel();
        }
    }

    public void addListener(LiveStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LiveStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected String getLiveTag() {
        return "Twitch";
    }

    /**
     * Fired from the callback passed in fetchLiveInfo, to every registered listener; onStartFailed
     * fires only while the state is PREPARED.
     */
    public interface LiveStateListener {
        void onLoginRequired();

        void onStartFailed(Exception error);

        void onTimeout();
    }
}
