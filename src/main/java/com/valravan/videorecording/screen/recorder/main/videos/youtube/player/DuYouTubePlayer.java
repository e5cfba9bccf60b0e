/*
 * Shows a YouTube player whose playback controls live in a separate application window that the
 * WindowManager lays over the player, instead of in the player's own view tree. createController
 * builds that overlay and adds it to the window manager, and a PlaybackCallbackHandler toggles it
 * through showController and hideController. Those two methods change the shared layoutParams
 * (touchability, height) and push them with updateViewLayout. Play-state callbacks decide when the
 * overlay may auto-hide and when its play button is visible. The listener setters and play-state
 * callbacks use the controller, so they assume createController has already run, and
 * onDetachedFromWindow removes the overlay window.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.controller.BaseController;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.controller.YouTubeControllerView;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.network.PlaybackCallbackHandler;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class DuYouTubePlayer extends BaseYouTubePlayerView {

    /**
     * Called from showController and hideController only when they run with the fullscreen flag
     * set, so windowed-mode changes are never reported.
     */
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * One params object for the overlay window, changed in place and then applied with
     * updateViewLayout; it is created in createController together with controller.
     */
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    /**
     * Set while the last play state was BUFFERING, so a controller built mid-buffer starts with
     * its play button hidden.
     */
    private boolean buffering;

    /**
     * The overlay window's content view; it is null until createController runs.
     */
    YouTubeControllerView controller;

    // Shows and hides the controller overlay window
    protected PlaybackCallbackHandler controllerHandler = new PlaybackCallbackHandler() {
        // The handler reads the fullscreen field at call time, so a show or hide always follows
        // the current mode.
        @Override
        public boolean onShow() {
            return showController(fullscreen);
        }

        @Override
        public boolean onHide() {
            return hideController(fullscreen);
        }
    };

    private View.OnClickListener backClickListener;
    private View.OnClickListener playClickListener;
    private View.OnClickListener fullscreenClickListener;
    private ControllerVisibilityListener visibilityListener;

    private boolean fullscreen;

    /**
     * The previous play state, compared against each new one in onPlayStateChanged; it is null
     * before the first callback.
     */
    private PlayState state;

    public DuYouTubePlayer(Context context) {
        this(context, null);
    }

    public DuYouTubePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DuYouTubePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Auto-hide stays off until onPlayStateChanged sees playback start.
        controllerHandler.setAutoHide(false);
        
        controllerHandler.toggle();
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only windowed mode tracks the player's size, because fullscreen uses
                // MATCH_PARENT. For example, when the player grows from 400 to 600 px, the window
                // height is set to 600 and pushed. An unchanged height skips the updateViewLayout
                // call.
                if (!fullscreen && controller != null && layoutParams.height != getHeight()) {
                    layoutParams.height = getHeight();
                    windowManager.updateViewLayout(controller, layoutParams);
                }
            }
        });
    }

    protected YouTubeControllerView createControllerView() {
        YouTubeControllerView view = new YouTubeControllerView(getContext());
        view.setContentLayout(R.layout.durec_youtube_player_controller_layout);
        return view;
    }

    @Override
    protected final BaseController createController(Context context) {
        // A freshly built overlay always starts in windowed mode.
        fullscreen = false;
        YouTubeControllerView view = createControllerView();
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controllerHandler.toggle();
            }
        });
        // The listener fields are applied here so that a rebuilt view picks up listeners set
        // earlier through the public setters.
        view.setOnBackClickListener(backClickListener);
        if (buffering) {
            view.setPlayButtonVisible(false);
        } else {
            view.setPlayButtonVisible(true);
        }
        view.setPlayClickListener(playClickListener);
        view.setOnSeekBarChangeListener(seekBarListener);
        view.setFullscreenClickListener(fullscreenClickListener);
        // Any interaction with the controls refreshes the handler, so its show and hide handling
        // restarts from that moment.
        view.setInteractListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controllerHandler.refresh();
            }
        });

        layoutParams = createLayoutParams();
        controller = view;
        // The window manager is looked up here too, so adding the view does not depend on the
        // constructor's assignment.
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, layoutParams);
        return view;
    }

    @Override
    protected void onFullscreenToggled(boolean fullscreen) {
        // The flag passed is the inverse of the new mode. Entering fullscreen hides with no
        // visibility callback, while leaving it calls the listener with false. The field is
        // updated afterwards, so any later onShow or onHide reads the new mode.
        hideController(!fullscreen);
        controller.setFullScreenIcon(fullscreen);
        this.fullscreen = fullscreen;
        controllerHandler.refresh();
    }

    @Override
    protected void onPlayerTouched() {
        controllerHandler.toggle();
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // NOT_FOCUSABLE keeps key input with the activity, and NOT_TOUCH_MODAL lets touches
        // outside the overlay reach the windows behind it.
        int layoutParamsFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                layoutParamsFlags,
                PixelFormat.TRANSLUCENT
        );
        params.format = 1;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // No window animation, so show and hide take effect at once.
        params.windowAnimations = 0;
        return params;
    }

    /**
     * Only the flags are changed here; the change reaches the window with the next
     * updateViewLayout from show, hide or a layout change.
     */
    protected void setControllerFocusable(boolean focusable) {
        if(layoutParams == null){
            return;
        }
        if (focusable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    private boolean showController(boolean fullscreen) {
        try {
            // Touchability and height are updated only when show() reports a change, and any
            // exception makes the method return false.
            if (controller.show()) {
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                // In fullscreen the overlay covers the whole window; otherwise it matches the
                // player's current height.
                layoutParams.height = fullscreen ? WindowManager.LayoutParams.MATCH_PARENT : getHeight();
                windowManager.updateViewLayout(controller, layoutParams);
                if (fullscreen) {
                    if (visibilityListener != null) {
                        visibilityListener.onVisibilityChanged(true);
                    }
                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Mirror of showController. The window stays attached but ignores touches, so taps fall
     * through to the player beneath.
     */
    private boolean hideController(boolean fullscreen) {
        try {
            if (controller.hide()) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                windowManager.updateViewLayout(controller, layoutParams);
                if (fullscreen) {
                    if (visibilityListener != null) {
                        visibilityListener.onVisibilityChanged(false);
                    }
                }
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * These setters store the listener and also forward it to the current controller, so
     * controller must already exist.
     */
    public void setOnBackClickListener(View.OnClickListener listener) {
        this.backClickListener = listener;
        controller.setOnBackClickListener(this.backClickListener);
    }

    public void setOnPlayClickListener(View.OnClickListener listener) {
        this.playClickListener = listener;
        controller.setPlayClickListener(this.playClickListener);
    }

    public void setOnFullscreenClickListener(View.OnClickListener listener) {
        this.fullscreenClickListener = listener;
        controller.setFullscreenClickListener(this.fullscreenClickListener);
    }

    public void setOnControllerVisibilityListener(ControllerVisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setOnVideoSwitchListener(YouTubeControllerView.VideoSwitchListener listener) {
        controller.setOnVideoSwitchListener(listener);
    }
    public void setOnAutoNextCancelClickListener(View.OnClickListener listener) {
        controller.setOnAutoNextCancelClickListener(listener);
    }

    public void setControllerState(boolean hasPre, boolean hasNext) {
        controller.setNavigationVisible(hasPre, hasNext);
    }

    public void showAutoNext(String title, String thumbnail) {
        controller.showAutoNextTip(title, thumbnail);
    }

    @Override
    public void loadFromUrl(String url) {
        super.loadFromUrl(url);
        // The play button is hidden while a video loads and shown again only by a state change, an
        // error or a failed initialization.
        controller.setPlayButtonVisible(false);
    }

    @Override
    public void loadVideoId(String videoId) {
        super.loadVideoId(videoId);
        controller.setPlayButtonVisible(false);
    }

    @Override
    public void initialize() {
        super.initialize();
        controller.setPlayButtonVisible(false);
    }

    @Override
    public void onInitializationFailed(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        super.onInitializationFailed(provider, youTubeInitializationResult);
        controller.setPlayButtonVisible(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The overlay is a separate window, so it has to be removed here or it would outlive the
        // view. Pending handler messages are dropped first so that none act on the removed view.
        hideController(fullscreen);
        controllerHandler.removeCallbacksAndMessages(null);
        windowManager.removeViewImmediate(controller);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onPlayerError(YouTubePlayer.ErrorReason errorReason) {
        super.onPlayerError(errorReason);
        controller.setPlayButtonVisible(true);
        // After an error, auto-hide is turned off so the controls and play button stay up.
        controllerHandler.setAutoHide(false);
        controllerHandler.refresh();
    }

    @Override
    protected void onPlayStateChanged(PlayState playState) {
        // state holds the previous value here and is replaced only at the end. Because && binds
        // tighter than ||, each clause below pairs a previous state with a new one.
        Logger.info("CustomYouTubePlayer", "lastState:" + state + " ,currentState:" + playState);
        // Auto-hide turns on when playback starts or resumes, for example PAUSED to PLAYING, or
        // STOP to BUFFERING, or when a video has LOADED.
        if (state == PlayState.STOP && playState == PlayState.BUFFERING
                || state == PlayState.PAUSED && playState == PlayState.PLAYING
                || playState == PlayState.LOADED) {
            controllerHandler.setAutoHide(true);
            controllerHandler.refresh();
        }
        // Paused, stopped or idle playback keeps the controller up.
        if (playState == PlayState.PAUSED
                || playState == PlayState.STOP
                || playState == PlayState.IDLE) {
            controllerHandler.setAutoHide(false);
            controllerHandler.refresh();
        }
        if (playState == PlayState.BUFFERING) {
            buffering = true;
        } else {
            buffering = false;
        }
        // The play button hides during transitional states, for example LOADED with autoplay on,
        // or a LOADING to STOP step; otherwise it is shown.
        if (playState == PlayState.SEEKING
                || playState == PlayState.BUFFERING
                || playState == PlayState.LOADING
                || playState == PlayState.ERROR
                || playState == PlayState.LOADED && isAutoPlay()
                || state == PlayState.LOADING && playState == PlayState.STOP) {
            controller.setPlayButtonVisible(false);
        } else {
            controller.setPlayButtonVisible(true);
        }
        // While seeking the controls stay up, and once a seek moves on to buffering, auto-hide
        // turns back on.
        if (playState == PlayState.SEEKING) {
            controllerHandler.setAutoHide(false);
            controllerHandler.refresh();
        } else if (state == PlayState.SEEKING && playState == PlayState.BUFFERING){
            controllerHandler.setAutoHide(true);
            controllerHandler.refresh();
        } 

        if(playState == PlayState.ERROR){
            controllerHandler.onError();
        }
        // The new state is stored last so every check above compares against the previous one.
        state = playState;
    }
}
