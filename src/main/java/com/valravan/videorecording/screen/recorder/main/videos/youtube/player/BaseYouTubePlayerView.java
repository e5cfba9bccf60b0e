/*
 * Wraps a YouTube player view together with a controller the subclass creates, and keeps the
 * controller's time labels, progress and play button in step with the player. Callers store a
 * video id or URL and call initialize(). The success callback a(provider, player, restored) keeps
 * the player, attaches the listeners and loads any stored id, so an id given before initialization
 * is not lost. Player callbacks drive one PlayState through setPlayState, which calls the subclass
 * hook and then an optional listener. Progress comes from a 200 ms Handler loop that
 * updateProgress starts and that message 1 or clearing the handler stops.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.controller.BaseController;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.TimeUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Base YouTubePlayerView
 */

public abstract class BaseYouTubePlayerView extends LinearLayout implements YouTubePlayer.OnInitializedListener {
    /**
     * Passed with this listener to playerView.a in initialize().
     */
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * The single state held in playState. Player callbacks, seek-bar drags and release() move it,
     * and setPlayState reports each real change. IDLE is the starting value and the value after
     * release().
     */
    public enum PlayState {
        IDLE,
        INITIALED,
        LOADING,
        LOADED,
        BUFFERING,
        SEEKING,
        PAUSED,
        PLAYING,
        STOP,
        ERROR
    }

    private YouTubePlayerView playerView;
    private YouTubePlayer youTubePlayer;
    private BaseController controller;

    /**
     * Set true by the one-argument load callback a(String) and false in release().
     */
    private boolean videoLoaded = false;
    private String videoId;

    private PlayState playState = PlayState.IDLE;
    private boolean autoPlay = true;

    /**
     * Cached positions in milliseconds. They are the fallback when the player is null or throws,
     * and isEnded() compares them.
     */
    private int currentTimeMs;
    private int durationMs;

    private InitialResultListener initialResultListener;
    private VideoLoadedListener videoLoadedListener;
    private PlayStateChangedListener playStateChangedListener;
    private FullscreenChangedListener fullscreenChangedListener;
    private VideoCompletedListener videoCompletedListener;
    private VideoErrorListener videoErrorListener;
    private View.OnClickListener playerViewClickListener;

    // 0: refresh the progress periodically, 1: stop the periodic refresh
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateProgress();
                    break;
                case 1:
                    // Only pending refreshes are dropped, so a later updateProgress call starts
                    // the loop again.
                    removeMessages(0);
                    break;
            }
        }
    };

    /**
     * Toggles by asking the player whether it is playing: b() when it reports playing, c()
     * otherwise. Before initialization the player is null and a click does nothing.
     */
    protected OnClickListener playPauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (youTubePlayer != null) {
                boolean playing = isPlayerPlaying();
                try {
                    if (playing) {
                        youTubePlayer.b();
                    } else {
                        youTubePlayer.c();
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    protected OnClickListener emptyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    protected SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean tracking = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // tracking is true only between start and stop of a user drag, so progress set by the
            // refresh loop does not rewrite the label here.
            if (tracking) {
                // The bar is read as thousandths of the duration. For example, progress 250 with
                // durationMs 200000 gives 50000 ms. The long cast keeps 1000 * 3600000 from
                // overflowing int.
                int time = (int) ((long) progress * durationMs / 1000);
                controller.setCurrentTime(TimeUtils.formatDurationShort(time));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;
            // SEEKING plus clearing every handler message halts the 200 ms loop, so it cannot move
            // the bar under the finger.
            setPlayState(PlayState.SEEKING);
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
            // Same thousandths mapping in float. Progress 500 of a 60000 ms video seeks to 30000
            // ms.
            int time = (int) ((float) seekBar.getProgress() * 1.0f / 1000.0f * durationMs);
            seekTo(time);
            // Restarts the refresh loop that onStartTrackingTouch cleared.
            updateProgress();
        }
    };

    /**
     * Lets launchStandalonePlayer start the standalone activity at most once per view.
     */
    private boolean standaloneLaunchAllowed = true;
    /**
     * Player-state callbacks. Each logs the event named in its text and moves playState.
     */
    private YouTubePlayer.PlayerStateChangeListener playerStateListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void a() {
            Logger.info("CustomYouTubePlayerView", "PlayerStateChangeListener:::::onLoading");
            setPlayState(PlayState.LOADING);
        }

        @Override
        public void a(String videoId) {
            Logger.info("CustomYouTubePlayerView", "PlayerStateChangeListener:::::onLoaded:" + videoId);
            setPlayState(PlayState.LOADED);
            videoLoaded = true;
            // The duration is read once here and cached, so getDurationMs and the seek-bar mapping
            // have a value before the first refresh.
            durationMs = getDurationMsImpl();


            controller.setDurationTime(TimeUtils.formatDurationShort(durationMs));
            // This re-enables the buttons that initialize() disabled.
            controller.setControllerButtonsEnabled(true);
            if (videoLoadedListener != null) videoLoadedListener.onLoaded();
        }

        @Override
        public void b() {
            Logger.info("CustomYouTubePlayerView", "PlayerStateChangeListener:::::onAdStarted");
        }

        @Override
        public void c() {
            Logger.info("CustomYouTubePlayerView", "PlayerStateChangeListener:::::onVideoStarted");
            setPlayState(PlayState.BUFFERING);
        }

        @Override
        public void d() {
            Logger.info("CustomYouTubePlayerView", "PlayerStateChangeListener:::::onVideoEnded");
            // The position is cached before STOP so that isEnded() can compare it with durationMs.
            currentTimeMs = getCurrentTimeMsImpl();
            setPlayState(PlayState.STOP);
            controller.setPlaying(false);
            if (videoCompletedListener != null) videoCompletedListener.onCompleted();
        }

        @Override
        public void a(YouTubePlayer.ErrorReason errorReason) {
            setPlayState(PlayState.ERROR);
            currentTimeMs = getCurrentTimeMsImpl();
            // Message 1 arrives after 200 ms and removes the pending refresh, which ends the loop.
            handler.sendEmptyMessageDelayed(1, 200);
            Logger.info("CustomYouTubePlayerView", "PlayerStateChangeListener:::::onError:" + errorReason.name());
            controller.setPlaying(false);
            if (videoErrorListener != null) videoErrorListener.onError(errorReason.name());
            // Only UNEXPECTED_SERVICE_DISCONNECTION reaches the onPlayerError hook. Every reason
            // is still passed by name to videoErrorListener.
            handlePlayerError(errorReason);
        }
    };

    /**
     * Playback callbacks. Each logs its event, updates playState and tells the controller whether
     * it is playing.
     */
    private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void a() {
            Logger.info("CustomYouTubePlayerView", "PlaybackEventListener:::::onPlaying");
            setPlayState(PlayState.PLAYING);
            // Entering PLAYING starts the 200 ms refresh loop.
            updateProgress();
            controller.setPlaying(true);
        }

        @Override
        public void b() {
            currentTimeMs = getCurrentTimeMsImpl();

            // After the video has ended, this callback keeps STOP, so isEnded() stays true.
            if (!isEnded()) setPlayState(PlayState.PAUSED);
            controller.setPlaying(false);
            Logger.info("CustomYouTubePlayerView", "PlaybackEventListener:::::onPaused:");
        }

        @Override
        public void c() {
            currentTimeMs = getCurrentTimeMsImpl();
            setPlayState(PlayState.STOP);
            controller.setPlaying(false);
            // Stops the refresh loop 200 ms later through message 1.
            handler.sendEmptyMessageDelayed(1, 200);
            Logger.info("CustomYouTubePlayerView", "PlaybackEventListener:::::onStopped");
        }

        @Override
        public void a(boolean buffered) {
            Logger.info("CustomYouTubePlayerView", "PlaybackEventListener:::::onBuffering:" + buffered);
            setPlayState(PlayState.BUFFERING);
        }

        @Override
        public void a(int time) {
            Logger.info("CustomYouTubePlayerView", "PlaybackEventListener:::::onSeekTo");
            // A seek shows as BUFFERING and refreshes once, which also queues the loop again.
            setPlayState(PlayState.BUFFERING);
            currentTimeMs = getCurrentTimeMsImpl();
            updateProgress();
        }
    };

    private YouTubePlayer.OnFullscreenListener fullscreenListener = new YouTubePlayer.OnFullscreenListener() {
        @Override
        public void a(boolean fullScreen) {
            applyFullscreen(fullScreen);
        }
    };

    /**
     * The player view is added first. createController runs inside this constructor, so a
     * subclass's own field initializers have not run yet when it is called.
     */
    public BaseYouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        createPlayerView(context);
        controller = createController(context);
    }

    public BaseYouTubePlayerView(Context context) {
        this(context, null);
    }

    public BaseYouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    private void createPlayerView(Context context) {
        playerView = new YouTubePlayerView(context);
        // Height 0 with weight 1 lets the player take all vertical space left over by other
        // children.
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        param.weight = 1.0f;
        addView(playerView, param);
    }

    private void handlePlayerError(YouTubePlayer.ErrorReason errorReason) {
        if (errorReason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) onPlayerError(errorReason);
    }

    /**
     * A repeated state is ignored. On a change the subclass hook runs before the external
     * listener.
     */
    private void setPlayState(PlayState state) {
        if (playState != state) {
            playState = state;
            onPlayStateChanged(playState);
            if (playStateChangedListener != null) playStateChangedListener.onStateChanged(playState);
        }
    }

    /**
     * The player is stored before any listener can fire, so callbacks that read youTubePlayer see
     * it.
     */
    @Override
    public void a(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        Logger.info("CustomYouTubePlayerView", "onInitializationSuccess:" + restored);
        setPlayState(PlayState.INITIALED);
        youTubePlayer = player;
        youTubePlayer.b(9);
        youTubePlayer.a(playbackEventListener);
        youTubePlayer.a(playerStateListener);
        youTubePlayer.a(fullscreenListener);
        youTubePlayer.a(YouTubePlayer.PlayerStyle.CHROMELESS);

        // An id stored by loadVideoId or loadFromUrl before initialization is loaded now.
        if (!TextUtils.isEmpty(videoId)) {
            loadVideoInternal(videoId);
        }
        if (initialResultListener != null)
            initialResultListener.onResult(YouTubeInitializationResult.SUCCESS);
    }

    /**
     * The listener gets the failure result first, then a standalone launch may be tried.
     */
    @Override
    public void onInitializationFailed(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Logger.info("CustomYouTubePlayerView", "onInitializationFailure:::::" + result.toString());
        if (initialResultListener != null) initialResultListener.onResult(result);
        launchStandalonePlayer(result);
    }

    /**
     * Acts only on ERROR_CONNECTING_TO_SERVICE and only once per view. Any exception from
     * startActivity is ignored.
     */
    private void launchStandalonePlayer(YouTubeInitializationResult result) {
        if (YouTubeInitializationResult.ERROR_CONNECTING_TO_SERVICE.equals(result)) {
            if (standaloneLaunchAllowed) {
                standaloneLaunchAllowed = false;
                try {
                    Intent i = new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START");
                    i.putExtra("lightbox_mode", true);
                    getContext().startActivity(i);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Resizes, lets the subclass react, then refreshes the controller's play state, duration and
     * progress before notifying the listener.
     */
    private void applyFullscreen(boolean fullscreen) {
        updateLayoutSize(fullscreen);
        onFullscreenToggled(fullscreen);
        controller.setPlaying(isVideoPlaying());
        controller.setDurationTime(TimeUtils.formatDurationShort(durationMs));
        updateProgress();
        if (fullscreenChangedListener != null) fullscreenChangedListener.onChanged(fullscreen);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
    public boolean isAutoPlay() {
        return autoPlay;
    }
    /**
     * The cast of this view's own params requires the parent to supply LinearLayout.LayoutParams.
     * The params are changed in place and no layout request is made here.
     */
    public void updateLayoutSize(boolean landscape) {
        LayoutParams param = (LayoutParams) playerView.getLayoutParams();
        LayoutParams selfParam = (LayoutParams) getLayoutParams();
        if (landscape) {
            param.width = LayoutParams.MATCH_PARENT;
            selfParam.width = LayoutParams.MATCH_PARENT;
            param.height = LayoutParams.MATCH_PARENT;
            selfParam.height = LayoutParams.MATCH_PARENT;
        } else {
            param.width = LayoutParams.MATCH_PARENT;
            selfParam.width = LayoutParams.MATCH_PARENT;
            param.height = LayoutParams.WRAP_CONTENT;
            selfParam.height = LayoutParams.WRAP_CONTENT;
            selfParam.rightMargin = 0;
            // Replaces the WRAP_CONTENT set above. With weight 1, the player fills the remaining
            // height in portrait.
            param.height = 0;
            param.weight = 1.0f;
        }
    }

    /**
     * The buttons stay disabled until the load callback, reset() or release(). An exception from
     * playerView.a is dropped, which leaves them disabled.
     */
    public void initialize() {

        controller.setControllerButtonsEnabled(false);
        try {
            playerView.a(DEVELOPER_KEY, this);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when there is no player yet; the id stays in videoId for the init callback.
     * autoPlay chooses between b(videoId) and a(videoId).
     */
    private void loadVideoInternal(String videoId) {
        if (youTubePlayer != null) {
            try {
                if (autoPlay) youTubePlayer.b(videoId);
                else youTubePlayer.a(videoId);
            }catch (Exception e) {}
        }
    }

    /**
     * Takes the id from the v query parameter, so a URL whose query holds v=abc loads abc. Empty
     * input returns without touching the stored id.
     */
    public void loadFromUrl(String url) {
        if (TextUtils.isEmpty(url)) return;

        Uri uri = Uri.parse(url);

        try {
            String parameter = uri.getQueryParameter("v");
            Logger.info("CustomYouTubePlayerView", "parameter:" + parameter);
            videoId = parameter;
            loadVideoInternal(videoId);
        } catch (UnsupportedOperationException e) {
            // Uri.getQueryParameter throws UnsupportedOperationException for non-hierarchical URIs
            // such as mailto:, and that case shows a toast.
            ToastUtil.showToastRes(R.string.durec_youtube_link_not_found);
        }
    }

    /**
     * An empty id returns early and keeps any earlier stored id.
     */
    public void loadVideoId(String id) {
        if (TextUtils.isEmpty(id)) return;
        Logger.info("CustomYouTubePlayerView", "videoId:" + id);
        videoId = id;
        loadVideoInternal(videoId);
    }

    public void setFullscreen(boolean fullscreen) {
        applyFullscreen(fullscreen);
    }

    /**
     * Returns false when there is no player or when d() throws.
     */
    private boolean isPlayerPlaying() {
        boolean playing = false;
        if (youTubePlayer != null) {
            try {
                playing = youTubePlayer.d();
            } catch (Exception e) {
            }
            return playing;
        } else {
            return false;
        }
    }

    /**
     * Both must agree: the player reports d() true and playState is PLAYING.
     */
    public boolean isVideoPlaying() {
        return youTubePlayer != null ? (isPlayerPlaying() && playState == PlayState.PLAYING) : false;
    }

    /**
     * Needs STOP and an exact match. A cached 59990 against a duration of 60000 returns false.
     */
    public boolean isEnded() {
        Logger.info("CustomYouTubePlayerView", "play state:" + playState + " current:" + currentTimeMs + " duration:" + durationMs);
        return playState == PlayState.STOP && currentTimeMs == durationMs;
    }

    public void play() {
        if (youTubePlayer != null) {
            try {
                youTubePlayer.c();
            } catch (Exception e) {
            }
        }
    }

    public void pause() {
        if (youTubePlayer != null) {
            try {
                youTubePlayer.b();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears only the controller display and the refresh loop. playState, the cached times and the
     * player are left as they are.
     */
    public void reset() {
        controller.setCurrentTime(TimeUtils.formatDurationShort(0L));
        controller.setDurationTime(TimeUtils.formatDurationShort(0L));
        controller.updateProgress(0, 0);
        controller.setControllerButtonsEnabled(true);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Calls a() on the player, drops the reference and stops the loop. The next use needs
     * initialize() again.
     */
    public void release() {
        if (youTubePlayer!=null) {
            try {
                youTubePlayer.a();
            }catch (Exception e) {}
            youTubePlayer = null;
            videoLoaded = false;
            controller.setControllerButtonsEnabled(true);
            handler.removeCallbacksAndMessages(null);
        }
        // IDLE is set even when no player was held.
        setPlayState(PlayState.IDLE);
    }

    /**
     * Falls back to the cached currentTimeMs when there is no player or e() throws.
     */
    private int getCurrentTimeMsImpl() {
        if (youTubePlayer != null) {
            try {
                return youTubePlayer.e();
            } catch (Exception e) {
            }
        }
        return currentTimeMs;
    }

    public int getCurrentTimeMs() {
        if (youTubePlayer != null) {
            return getCurrentTimeMsImpl();
        } else {
            return currentTimeMs;
        }
    }

    private int getDurationMsImpl() {
        if (youTubePlayer != null) {
            try {
                return youTubePlayer.f();
            } catch (Exception e) {
            }
        }
        return durationMs;
    }

    /**
     * Returns only the cached value, which the load callback and each updateProgress set.
     */
    public int getDurationMs() {
        return durationMs;
    }

    /**
     * time is in milliseconds, as computed by the seek-bar listener. Without a player the call is
     * a no-op.
     */
    public void seekTo(int time) {
        if (youTubePlayer != null) {
            try {
                youTubePlayer.a(time);
            } catch (Exception e) {
            }
        }
    }

    private void updateProgress() {
        int duration = getDurationMsImpl();
        // Clamps the position to the duration. A current time of 61000 with a duration of 60000
        // shows 60000.
        int current = Math.min(getCurrentTimeMsImpl(), duration);
        controller.setCurrentTime(TimeUtils.formatDurationShort(current));
        controller.setDurationTime(TimeUtils.formatDurationShort(duration));
        controller.updateProgress(current, duration);
        // Queues the next refresh, which calls this method again and keeps the loop running.
        handler.sendEmptyMessageDelayed(0, 200);
        // Caches the latest duration for getDurationMs and the seek-bar mapping.
        durationMs = duration;
    }


    public void setOnVideoLoadedListener(VideoLoadedListener listener) {
        videoLoadedListener = listener;
    }

    public void setOnPlayerViewClickListener(OnClickListener listener) {
        playerViewClickListener = listener;
    }

    public void setOnPlayStateChangedListener(PlayStateChangedListener listener) {
        playStateChangedListener = listener;
    }

    public void setOnVideoErrorListener(VideoErrorListener listener) {
        videoErrorListener = listener;
    }

    public void setOnFullscreenChangedListener(FullscreenChangedListener listener) {
        fullscreenChangedListener = listener;
    }

    public void setOnVideoCompletedListener(VideoCompletedListener listener) {
        videoCompletedListener = listener;
    }

    public void setOnInitialResultListener(InitialResultListener listener) {
        initialResultListener = listener;
    }

    /**
     * Acts on ACTION_DOWN alone, so the hook and the click listener fire on touch-down, not on
     * release.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Logger.info("CustomYouTubePlayerView", "PlayerView click event:");
                onPlayerTouched();
                if (playerViewClickListener != null) playerViewClickListener.onClick(this);
                break;
        }

        // Returning super's result means this observation does not take the gesture away from
        // children.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the handler so the refresh loop stops once the view leaves the window.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from the constructor, before subclass fields are initialized.
     */
    protected abstract BaseController createController(Context context);

    protected abstract void onPlayerTouched();

    protected abstract void onPlayStateChanged(PlayState state);

    protected abstract void onFullscreenToggled(boolean isFullscreen);

    /**
     * Default no-op. It receives only UNEXPECTED_SERVICE_DISCONNECTION.
     */
    protected void onPlayerError(YouTubePlayer.ErrorReason error){}

    /**
     * Receives SUCCESS from the init callback, or the failure result from onInitializationFailed.
     */
    public interface InitialResultListener {
        void onResult(YouTubeInitializationResult result);
    }

    public interface VideoLoadedListener {
        void onLoaded();
    }

    public interface PlayStateChangedListener {
        void onStateChanged(PlayState state);
    }

    public interface FullscreenChangedListener {
        void onChanged(boolean fullscreen);
    }

    public interface VideoErrorListener {
        /**
         * msg is the ErrorReason name from the player error callback.
         */
        void onError(String msg);
    }

    public interface VideoCompletedListener {
        void onCompleted();
    }

}
