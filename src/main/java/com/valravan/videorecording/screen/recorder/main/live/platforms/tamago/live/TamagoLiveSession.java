/*
 * Runs a live broadcast on the Tamago platform on top of the shared presenter base class.
 * fetchLiveInfo builds a TamagoLiveRequester once and turns its four outcomes into the base
 * class's onFetchSuccess or onFetchFailed. The three non-success outcomes also call the registered
 * LiveStateListeners and send a whitespace-stripped reason to TamagoReporter. The other overrides
 * do several jobs: they cancel or release that requester when the publisher is torn down, pick the
 * stream config from saved settings, and report publish success and errors. When the live ends,
 * they also dispose of the category poller and comment service and close the toolbox.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.live;

import android.content.Context;

import com.live.rtmp.client.RtmpStreamInfo;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.account.tamago.TamagoLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LiveCategory;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.LivePublisher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.base.LivePlatformPresenter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.stream.TamagoLiveAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoLiveRequester;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui.LiveCategoryInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui.LiveToolBox;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TamagoLiveSession extends LivePlatformPresenter {

    private TamagoLiveRequester startHelper;
    private TamagoAuthRequest authRequest;

    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed from any thread while a
     * callback loop is iterating, without a ConcurrentModificationException. Adding a listener a
     * second time has no effect, and the call order is not defined.
     */
    private Set<LiveStateListener> listeners;

    /**
     * The same request object goes to the base class and is kept here, so the requester built
     * later in fetchLiveInfo uses it too.
     */
    public TamagoLiveSession(TamagoAuthRequest config) {
        super(config);
        this.authRequest = config;
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    protected void fetchLiveInfo() {
        // Created on the first fetch and reused after that. releasePublisher,
        // releasePublisherOnStop and onLiveEnded reach it only through this field, so before any
        // fetch they skip it.
        if (startHelper == null)
            startHelper = new TamagoLiveRequester(authRequest);
        startHelper.start(new TamagoLiveRequester.LiveRequestCallback() {
            @Override
            public void onSuccess() {
                Logger.info("lsm", "onLiveStartSuccess...");
                onFetchSuccess();
            }

            @Override
            public void onLoginExpired() {
                Logger.info("lsm", "onNeedLogin...");
                for (LiveStateListener l : listeners) {
                    l.onStartSuccess();
                }
                // The current session is logged out before a new login is started with its own
                // StateListener.
                TamagoLoginManager.getInstance().logout(false);
                TamagoLoginManager.getInstance().login(new StateListener() {
                    @Override
                    public void onStart() {
                        TamagoCreateLiveActivity.start(DuRecorderApplication.getAppContext());
                    }

                    @Override
                    public void onProgress(int progress) {
                        LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED);
                    }
                });
                // As in the timeout and failure paths, this ends with onFetchFailed and then a
                // report tagged with the outcome.
                onFetchFailed();
                reportEvent("onNeedLogin");
            }

            @Override
            public void onRetryRequired() {
                Logger.info("lsm", "Live start live TimeOut");
                for (LiveStateListener l : listeners) {
                    l.onTimeout();
                }
                onFetchFailed();
                reportEvent("onTimeout");
            }

            @Override
            public void onFailure(Exception e) {
                Logger.info("lsm", "onLiveStartFailed" + String.valueOf(state));
                // A failure that arrives while the state is anything other than PREPARED is only
                // logged. Listeners, onFetchFailed and the report are all skipped.
                if (state != LiveState.PREPARED) {
                    return;
                }
                Logger.info("lsm", "failed to start live");
                for (LiveStateListener l : listeners) {
                    l.onStartFailed(e);
                }
                onFetchFailed();
                // A null exception still produces a report, with nothing after the colon.
                reportEvent("onLiveStartFailed:" + ((e != null) ? e.getMessage() : ""));
            }
        });
    }

    private void reportEvent(String error) {
        // Removes every run of whitespace, so "onLiveStartFailed: bad token" is reported as
        // "onLiveStartFailed:badtoken".
        String tmageoError = error.replaceAll("\\s*","");
        TamagoReporter.reportStartLiveFail(tmageoError);
    }

    @Override
    protected void onLiveEnded(Context context) {
        // Requests of the start still pending are dropped with the live.
        if (startHelper != null) {
            startHelper.release();
        }
        // The poller and the comment service are taken from LiveManager and cast to their Tamago
        // types. A null value skips its cleanup, but an object of another type would throw
        // ClassCastException here.
        LiveCategoryInfo dataProvider = (LiveCategoryInfo) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.getCategoryId();
            dataProvider.dispose();
        }
        TamagoLiveAdapter commentService = (TamagoLiveAdapter) LiveManager.getCommentService();
        if (commentService != null) {
            commentService.getItemCount();
            commentService.dispose();
        }
        LiveToolBox.dismiss();
        // Shown only after the requester, poller, comment service and toolbox have been cleaned
        // up.
        ToastUtil.showToastRes(R.string.durec_live_ended);
    }

    @Override
    protected boolean isAudioEnabled() {
        return TamagoLiveSettings.getInstance().isLatencyLimited();
    }

    @Override
    protected void publishStream(RtmpStreamInfo watermarkView) {
        // The success report is sent only if the base class's publishStream returns without
        // throwing.
        super.publishStream(watermarkView);
        TamagoReporter.reportStartLiveSuccess();
    }

    @Override
    protected LiveCategory createStreamConfig() {
        String resolution = TamagoLiveSettings.getInstance().getResolution();
        // With no saved resolution the default config is used. A saved key that CONFIGS does not
        // contain makes this method return null.
        if (resolution == null) {
            return LiveCategory.getDefault();
        }
        return LiveCategory.CONFIGS.get(resolution);
    }

    @Override
    protected void releasePublisher() {
        super.releasePublisher();
        // Both release paths run the base class teardown first. This one then calls cancel on the
        // requester, while releasePublisherOnStop calls release.
        if (startHelper != null)
            startHelper.cancel();
    }

    @Override
    protected void releasePublisherOnStop() {
        super.releasePublisherOnStop();
        if (startHelper != null)
            startHelper.release();
    }

    @Override
    public void onPublishError(LivePublisher publisher, String msg, Exception e) {
        super.onPublishError(publisher, msg, e);
        TamagoReporter.reportLiveException(msg);
    }

    @Override
    public void onPassiveStop() {
        // Only reports; the base class's onPassiveStop is not called.
        TamagoReporter.reportPassiveStop();
    }

    /**
     * The set ignores duplicates, so each listener object is called at most once per event.
     */
    public void addListener(LiveStateListener l) {
        listeners.add(l);
    }

    public void removeListener(LiveStateListener l) {
        listeners.remove(l);
    }

    @Override
    protected String getLiveTag() {
        return "Tamago";
    }

    /**
     * Called from fetchLiveInfo's requester callbacks, on whatever thread those callbacks run, for
     * each listener in the set at that time.
     */
    public interface LiveStateListener {
        void onStartSuccess();

        void onStartFailed(Exception e);

        void onTimeout();
    }
}
