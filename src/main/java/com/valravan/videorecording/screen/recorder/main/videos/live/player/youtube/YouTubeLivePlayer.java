/*
 * Wraps the base YouTube player so that it uses LiveYouTubeController as its control overlay, and
 * exposes the live features (comments, watcher count, subscribe, donate, title, head padding) by
 * forwarding each call to that controller. It also reacts to player events: an error or the IDLE
 * state shows the reload button, and a fullscreen change sets whether the controller can take
 * focus. The controller field is filled by createControllerView, and every forwarding method
 * depends on it.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.player.youtube;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.androidnetworking.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model.ChatMessage;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.controller.YouTubeControllerView;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.BaseYouTubePlayerView;
import com.valravan.videorecording.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;

import java.util.ArrayList;
import java.util.List;

public class YouTubeLivePlayer extends DuYouTubePlayer {

    private LiveYouTubeController controller;
    private boolean subscribed;

    public YouTubeLivePlayer(Context context) {
        this(context, null);
    }

    public YouTubeLivePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * controller must already be set by createControllerView at this point, and its layout params
     * must be WindowManager.LayoutParams for this cast to succeed.
     */
    public YouTubeLivePlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The controller window has to resize with the soft keyboard so the comment box stays visible.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) controller.getLayoutParams();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    protected YouTubeControllerView createControllerView() {
        controller = new LiveYouTubeController(getContext());
        return controller;
    }

    public void setCommentFuncEnabled(boolean enabled) {
        controller.setCommentFuncEnabled(enabled);
    }

    public void setCommentListVisible(boolean visible) {
        controller.setCommentListVisible(visible);
    }

    public void setCommentEditViewEnabled(boolean enabled) {
        controller.setCommentEditViewEnabled(enabled);
    }

    public void setWatcherCount(String count) {
        // The value is passed to the controller as the argument of the watcher-count string.
        controller.setWatcherText(count);
    }

    public void setLiveMode(boolean live) {
        controller.setLiveModeEnabled(live);
    }

    public void setSubscribed(boolean subscribed) {
        // The flag is stored here, and the controller's setSubscribed switches the subscribe
        // button between its two styles.
        this.subscribed = subscribed;
        controller.setSubscribed(subscribed);
    }

    public void setSubscribeVisible(boolean visible) {
        controller.setSubscribeVisible(visible);
    }

    public void setDonateVisible(boolean visible) {
        controller.setDonateVisible(visible);
    }

    public void setVideoTitle(String title) {
        controller.setTitle(title);
    }

    /**
     * The same pixel value pads the player and the controller's head panel, so both move down
     * together.
     */
    public void applyHeadPadding() {
        Resources res = getResources();
        int headPadding = res.getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_youtube_live_player_head_padding);
        setPadding(0, headPadding, 0, 0);
        controller.setHeadPadding(headPadding);
    }

    /**
     * The controller is focusable only in fullscreen, the same state in which
     * LiveYouTubeController shows its comment bar and watches the keyboard.
     */
    @Override
    protected void onFullscreenToggled(boolean isFullscreen) {
        super.onFullscreenToggled(isFullscreen);
        setControllerFocusable(isFullscreen);
    }

    @Override
    protected void onPlayerError(YouTubePlayer.ErrorReason errorReason) {
        super.onPlayerError(errorReason);
        controller.setReloadButtonVisible(true);
    }

    @Override
    protected void onPlayStateChanged(BaseYouTubePlayerView.PlayState playState) {
        super.onPlayStateChanged(playState);
        // The reload button shows for IDLE and hides for every other state; showing it also hides
        // the play button inside the controller.
        controller.setReloadButtonVisible(playState == BaseYouTubePlayerView.PlayState.IDLE);
    }

    /**
     * Turns comment features on, then passes a copy, so that later changes to messagesList don't
     * reach the controller's background loop. messagesList must not be null, since addAll would
     * throw.
     */
    public void showComments(List<ChatMessage> messagesList) {
        setCommentFuncEnabled(true);
        List<ChatMessage> list = new ArrayList<>();
        list.addAll(messagesList);
        controller.showComments(list);
    }

    public void setLiveControllerListener(LiveYouTubeController.LiveControllerListener listener) {
        controller.setLiveControllerListener(listener);
    }

    public View getSubscribeView() {
        return controller.getSubscribeView();
    }

    public void releaseResources() {
        controllerHandler.release();
    }
}
