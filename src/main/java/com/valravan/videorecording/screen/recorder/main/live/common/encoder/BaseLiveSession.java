/*
 * Drives one live broadcast through a four-state machine that platform subclasses share. startLive
 * moves the state from STOPPED to PREPARED and asks the subclass to fetch stream info.
 * onFetchSuccess then creates a LivePublisher and starts its permission flow, and the result code
 * of onPublishPrepareEnd decides between publishing (LIVING) and tearing down. After that the
 * publisher's callbacks drive the session: stops and errors are replayed on the UI thread, where
 * they change state, notify the event and state listeners, and run finishLive to restore the
 * floating tools and the live UI. setState is the one place that writes the global living flag and
 * sends state changes out.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveStateRegistry;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.status.Status;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.live.rtmp.client.RtmpStreamInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * While a publisher is attached, this session is its listener. destroyPublisher clears that link,
 * so callbacks from a discarded publisher no longer reach the session.
 */
public abstract class BaseLiveSession implements LiveManager.PlatformChangeListener, LivePublisher.PublishListener {

    /**
     * PREPARED lasts from startLive, through the info fetch and the permission prompts, until
     * publishStream runs. PAUSED can only be reached from LIVING, through pauseLive.
     */
    public enum LiveState {
        PREPARED,
        LIVING,
        PAUSED,
        STOPPED
    }

    protected LivePublisher publisher;

    /**
     * Starts at STOPPED, which is the only state from which startLive goes ahead.
     */
    protected LiveState state = LiveState.STOPPED;
    private List<LiveEventListener> eventListeners = new ArrayList<>();
    protected List<LiveStateListener> stateListeners = new ArrayList<>();
    protected boolean isLive = false;
    /**
     * When true, the next finishLive skips LiveManager.release. onReset sets it, and startLive and
     * finishLive clear it.
     */
    boolean suppressActivity = false;
    /**
     * Read in onPublishPrepareEnd, which is only reached after onFetchSuccess has started the
     * permission flow.
     */
    protected BaseApiRequest config;

    public BaseLiveSession(BaseApiRequest config) {
        this.config = config;
    }

    public interface LiveStateListener {
        void onPrepared();

        void onLiving();

        void onPaused();

        void onStopped();
    }

    /**
     * Has to end by calling onFetchSuccess or onFetchFailed. Until one of them runs, the session
     * stays PREPARED.
     */
    protected abstract void fetchLiveInfo();

    public final void startLive() {
        Logger.info("lsm", "startLive:" + state);
        // A second call while preparing, live or paused is ignored, so one session drives at most
        // one broadcast at a time.
        if (state != LiveState.STOPPED) {
            return;
        }
        // Clears any flag left by onReset, so this run's finishLive releases LiveManager as usual.
        suppressActivity = false;
        setState(LiveState.PREPARED);
        Logger.info("lsm", "startFetchLiveInfo");
        fetchLiveInfo();
    }


    protected void onFetchFailed() {
        Logger.info("lsm", "startFetchLiveInfo onFail");
        // Going back to STOPPED sends onStopped to state listeners. finishLive does not run,
        // because no publisher was created.
        setState(LiveState.STOPPED);
    }

    protected void onFetchSuccess() {
        Logger.info("lsm", "startFetchLiveInfo onSuccess");
        prepareStreaming();
    }

    protected void prepareStreaming() {
        Logger.info("lsm", "prepareToStreaming:" + state);
        // Skips the work if stopLive ran while info was being fetched, so a cancelled live gets no
        // publisher and no permission prompt.
        if (state != LiveState.PREPARED) {
            return;
        }

        // Reuses a publisher that is still held. Otherwise it builds a new one and registers this
        // session as its listener.
        if (publisher == null) {
            publisher = new LivePublisher();
            publisher.setPublishListener(this);
        }
        // Audio stays off unless a subclass overrides isAudioEnabled, because the default returns
        // false.
        boolean hasMicPermission = isAudioEnabled();
        publisher.setAudioEnabled(hasMicPermission);
        // Starts the asynchronous chain of audio and then screen-capture prompts. The chain
        // reports back through onPublishPrepareEnd.
        publisher.checkAudioPermission(DuRecorderApplication.getAppContext());
    }

    @Override
    public void onPublishPrepare(LivePublisher publisher) {
        Logger.info("lsm", "onPublishPrepare");
    }

    @Override
    public void onPublishPrepareEnd(LivePublisher publisher, int errorCode) {
        Logger.info("lsm", "onPublishPrepareEnd");
        // The publisher sends non-zero codes in two cases: 1 when the audio prompt is dismissed,
        // and 2 when screen capture is not granted.
        if (errorCode != 0) {
            Logger.info("lsm", "err not success");
            ThreadUtils.runOnUiThread(() -> {
                for (LiveEventListener listener : eventListeners) {
                    listener.onLiveStopped();
                }
                setState(LiveState.STOPPED);
                destroyPublisher();
            });
            return;
        }
        // Reads the field once, so the posted lambda uses this same request object even if config
        // is replaced before the lambda runs.
        BaseApiRequest config = this.config;
        // With an empty RTMP URL the live is abandoned before any stream is opened.
        if (TextUtils.isEmpty(config.getRtmpUrl())) {
            Logger.info("lsm", "getRtmpUrl is null");
            LiveEventReporter.reportYoutubeCreateApiFailure(getLiveTag());
            ThreadUtils.runOnUiThread(() -> {
                setState(LiveState.STOPPED);
                destroyPublisher();
            });
            return;
        }
        LiveEventReporter.reportStateBeforePublishing(state.name(), getLiveTag());

        // PREPARED means nobody stopped the live during the prompts, so streaming starts. STOPPED
        // means stopLive ran meanwhile, so only the publisher is discarded. LIVING and PAUSED
        // leave everything untouched.
        if (state == LiveState.PREPARED) {
            ThreadUtils.runOnUiThread(() -> {
                publishStream(config.getStreamInfo());
                broadcastLiveStart();
            });
        } else if (state == LiveState.STOPPED) {
            destroyPublisher();
        }
    }

    /**
     * Applies the stream config before startPublish, because the publisher's bitrate logic reads
     * it. The state becomes LIVING and listeners get onLiveStarted even if there is no publisher.
     * The floating tools are swapped (2 stopped, 16 started), which is the reverse of what
     * finishLive does.
     */
    protected void publishStream(RtmpStreamInfo stream) {
        Logger.info("lsm", "publishingStream");
        LiveCategory liveConfig = createStreamConfig();
        if (publisher != null) {
            publisher.setConfig(liveConfig);
            publisher.startPublish(stream, DuRecorderApplication.getAppContext());
        }
        setState(LiveState.LIVING);
        isLive = true;
        for (LiveEventListener listener : eventListeners) {
            listener.onLiveStarted();
        }
        FloatingToolController.stopFeatures(2);
        FloatingToolController.startFeatures(16, null);
    }


    @Override
    public void onPublishEncodeStart(LivePublisher publisher) {
        Logger.info("lsm", "onPublishEncodeStart");
    }

    @Override
    public void onNetworkStatus(Status status, String msg) {
        for (LiveEventListener listener : eventListeners) {
            listener.onNetworkStatus(status, msg);
        }
    }

    /**
     * Runs when encoding finishes. The broadcast and teardown always happen. finishLive runs only
     * if the state is already STOPPED, meaning stopLive came first. If the stop arrives while
     * PREPARED or LIVING, the publisher is discarded and the state is left as it was.
     */
    @Override
    public void onPublishStop(LivePublisher publisher, int reason, long totalBytes) {
        Logger.info("lsm", "onPublishStop");
        ThreadUtils.runOnUiThread(() -> {
            broadcastLiveStop();
            // A PREPARED state here means encoding ended before publishStream ran. Listeners
            // receive this as an error with no exception.
            if (state == LiveState.PREPARED) {
                for (LiveEventListener listener : eventListeners) {
                    listener.onLiveError(null);
                }
                onLiveMessage("MEDIA");
            }
            destroyPublisher();
            if (state != LiveState.STOPPED) {
                return;
            }
            // The state is already STOPPED at this point, so this call only refreshes the global
            // living flag. setState returns before notifying anyone.
            setState(LiveState.STOPPED);
            finishLive();
        });
    }

    /**
     * Reports only when both the detail and the tag are non-empty. Encoder errors pass a null
     * detail, so they are not reported. The "disconnect" failure sent after reconnects run out is
     * reported.
     */
    @Override
    public void onPublishError(LivePublisher p, final String detail, final Exception e) {
        String liveTag = getLiveTag();

        if (!TextUtils.isEmpty(detail) && !TextUtils.isEmpty(liveTag)) {
            LiveEventReporter.reportLiveState(liveTag, detail);
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                broadcastLiveStop();
                // A failure while preparing is reported as an error and stops the live without
                // finishLive. A failure while live or paused ends the live with full cleanup. In
                // STOPPED, only the broadcast and the teardown happen.
                if (state == LiveState.PREPARED) {
                    for (LiveEventListener listener : eventListeners) {
                        listener.onLiveError(e);
                    }
                    onLiveMessage("MEDIA");
                    onLiveError("pb_error", e);
                    setState(LiveState.STOPPED);
                } else if (state == LiveState.LIVING || state == LiveState.PAUSED) {
                    for (LiveEventListener listener : eventListeners) {
                        listener.onLiveEnded();
                    }
                    setState(LiveState.STOPPED);
                    finishLive();
                }
                // Detaches and stops the publisher in every branch, STOPPED included.
                destroyPublisher();
            }
        });
    }

    @Override
    public void onNetError(String tag, Exception e) {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            // Wraps the cause in an exception whose message is the live tag before reporting it.
            LiveEventReporter.reportException(liveTag, tag, new Exception(liveTag, e));
        }
    }

    @Override
    public void onReconnecting() {
        // Each reconnect attempt reports an interrupt under the platform tag. Nothing is reported
        // if getLiveTag returns empty.
        reportRetry();
    }

    private void reportRetry() {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            LiveEventReporter.reportLiveInterrupt(liveTag);
        }
    }

    @Override
    public void onReconnected() {
        reportReconnect();
    }

    private void reportReconnect() {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            LiveEventReporter.reportReconnectStart(liveTag);
        }
    }

    /**
     * The publisher calls this once video streams again after reconnects, passing the milliseconds
     * since the first attempt. A success event and that duration are both reported.
     */
    @Override
    public void onConnectionTime(long timeDuration) {
        reportConnected();
        reportDelay(timeDuration);
    }

    private void reportConnected() {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            LiveEventReporter.reportReconnectSuccess(liveTag);
        }
    }

    private void reportDelay(long timeDuration) {
        String liveTag = getLiveTag();
        if (!TextUtils.isEmpty(liveTag)) {
            LiveEventReporter.reportReconnectSuccessDuration(liveTag, timeDuration);
        }
    }

    /**
     * Left empty. The publisher calls it every time video starts streaming, including the first
     * connection.
     */
    @Override
    public void onConnected() {
    }

    public interface LiveEventListener {
        void onLiveStarted();

        void onNetworkStatus(Status status, String msg);

        void onLiveError(Exception e);

        void onLiveStopped();

        void onLiveEnded();

    }

    /**
     * Adding the same listener twice is ignored, so each listener receives an event only once.
     */
    public void addEventListener(LiveEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void removeEventListener(LiveEventListener listener) {
        if (eventListeners == null) {
            return;
        }
        eventListeners.remove(listener);
    }

    /**
     * Hook that is called only by onPublishError while the state is still PREPARED. It is empty by
     * default.
     */
    protected void onLiveError(String msg, Throwable throwable) {

    }

    /**
     * Hook that receives "MEDIA" from the stop and error paths while the state is still PREPARED.
     * It is empty by default.
     */
    protected void onLiveMessage(String msg) {

    }

    /**
     * Only a LIVING session can pause. The publisher's onReconnecting pauses its encoder but does
     * not touch the muxer.
     */
    public void pauseLive() {
        if (state != LiveState.LIVING) {
            return;
        }
        setState(LiveState.PAUSED);
        if (publisher != null) {
            publisher.onReconnecting();
        }
    }

    /**
     * The publisher reapplies its current adaptive bitrate before the encoder continues.
     */
    public void resumeLive() {
        if (state != LiveState.PAUSED) {
            return;
        }
        setState(LiveState.LIVING);
        if (publisher != null) {
            publisher.resume();
        }
    }

    /**
     * Every branch ends in publisher.onConnected, which releases the encoder and stops the muxer.
     * Only the last branch also detaches and drops the publisher. Setting STOPPED afterwards is
     * what lets a later onPublishStop run finishLive.
     */
    public final void stopLive() {
        if (state == LiveState.PREPARED) {
            releasePublisher();
        } else if (state == LiveState.LIVING || state == LiveState.PAUSED) {
            releasePublisherOnStop();
        } else {
            destroyPublisher();
        }

        setState(LiveState.STOPPED);
    }

    public boolean isLiveOrPaused() {
        return state == LiveState.LIVING || state == LiveState.PAUSED;
    }

    public boolean isStopped() {
        return state == LiveState.STOPPED;
    }

    /**
     * The global living flag is written on every call, even when the state does not change. The
     * registry and the listeners are notified only on a real change. For example, a STOPPED to
     * STOPPED call clears the flag but sends no onStopped.
     */
    protected void setState(LiveState state) {

        LiveState lastState = this.state;
        this.state = state;
        if (state == LiveState.STOPPED) {
            LiveStatus.living = false;
        } else {
            LiveStatus.living = true;
        }
        if (lastState == state) {
            return;
        }

        LiveStateRegistry.dispatchState(state);

        for (final LiveStateListener listener : stateListeners) {
            if (state == LiveState.PREPARED) {
                listener.onPrepared();
            } else if (state == LiveState.LIVING) {
                listener.onLiving();
            } else if (state == LiveState.PAUSED) {
                listener.onPaused();
            } else if (state == LiveState.STOPPED) {
                listener.onStopped();
            }
        }
    }

    /**
     * Creates the list again if it is null. Duplicate listeners are ignored.
     */
    public void addStateListener(LiveStateListener listener) {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }

        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(LiveStateListener listener) {
        if (stateListeners == null) {
            return;
        }
        stateListeners.remove(listener);
    }

    /**
     * finishLive calls this, so state listeners have to be registered again for each new live.
     */
    public void clearStateListeners() {
        stateListeners.clear();
    }

    /**
     * Used by stopLive while PREPARED. The publisher stays attached, so a pending permission
     * result still reaches onPublishPrepareEnd, which discards the publisher once it sees STOPPED.
     */
    protected void releasePublisher() {
        if (publisher != null) {
            publisher.onConnected();
        }
    }

    /**
     * Used by stopLive while LIVING or PAUSED. The listener stays attached, so later callbacks
     * such as onPublishStop still arrive and can run finishLive.
     */
    protected void releasePublisherOnStop() {
        if (publisher != null) {
            publisher.onConnected();
        }
    }

    /**
     * Clears the listener before stopping the publisher, so its later callbacks no longer reach
     * this session. It then drops the reference, so the next prepareStreaming builds a new
     * publisher.
     */
    protected void destroyPublisher() {
        if (publisher != null) {
            publisher.setPublishListener(null);
            publisher.onConnected();
            publisher = null;
        }
    }

    /**
     * The default tag is non-empty, so the tag-guarded reports still go out for subclasses that do
     * not override it.
     */
    protected String getLiveTag() {
        return "unknown";
    }

    protected boolean isAudioEnabled() {
        return false;
    }

    /**
     * This config is applied to the publisher in publishStream, and its bitrate bounds limit
     * LivePublisher's adaptive bitrate.
     */
    protected LiveCategory createStreamConfig() {
        return LiveCategory.getDefault();
    }

    /**
     * Reverses the floating-tool switch made in publishStream, tears down the live UI, clears the
     * state listeners and calls the subclass's onLiveEnded before LiveManager is released. It is
     * called only from onPublishStop and onPublishError, on the UI thread.
     */
    protected void finishLive() {
        Bundle data = new Bundle();
        data.putString("from", "live");
        FloatingToolController.startFeatures(2, data);
        FloatingToolController.pauseFeatures(16);
        Context app = DuRecorderApplication.getAppContext();
        BaseLiveFragment uiController = LiveManager.getUiController();
        if (uiController != null) {
            uiController.dismissLiveViews(app);
            uiController.resetLiveViews(app);
        }

        clearStateListeners();
        onLiveEnded(app);
        if (!suppressActivity) {
            LiveManager.release(DuRecorderApplication.getAppContext());
        }
        suppressActivity = false;
    }

    protected abstract void onLiveEnded(Context app);


    /**
     * Has no effect before prepareStreaming creates a publisher or after destroyPublisher drops
     * it.
     */
    public void setAudioEnabled(boolean enabled) {
        if (publisher != null) {

            publisher.setAudioEnabled(enabled);
        }
    }

    /**
     * Local broadcast for in-app receivers. The boolean extra is true when a live starts and false
     * when it stops.
     */
    private void broadcastLiveStart() {
        Intent intent = new Intent("com.capturerecorder.receditor.rec.living");
        intent.putExtra("isLiveStart", true);
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    private void broadcastLiveStop() {
        Intent intent = new Intent("com.capturerecorder.receditor.rec.living");
        intent.putExtra("isLiveStart", false);
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * A live is being stopped by a reset (another platform chosen, or the platform released), not
     * by the user.
     */
    protected void onPassiveStop() {
    }

    @Override
    public void onReset() {
        // Calls onPassiveStop only while LIVING or PAUSED, before stopLive changes the state.
        if (isLiveOrPaused()) {
            onPassiveStop();
        }
        // suppressActivity holds until finishLive runs after the stop, which skips
        // LiveManager.release; finishLive or the next startLive clears it.
        suppressActivity = true;
        stopLive();
    }
}
