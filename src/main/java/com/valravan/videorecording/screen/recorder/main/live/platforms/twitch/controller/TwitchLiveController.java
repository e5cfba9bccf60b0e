package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.controller;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat.ChatManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.viewer.TwitchViewerCountPoller;

public class TwitchLiveController extends BaseLiveFragment {

    @Override
    protected void onCommentsShown(boolean shown) {
        // Reports the comments view under the platform name whether selected is true or false.
        LiveEventReporter.reportCommentsShow("Twitch");
    }

    @Override
    protected void onShow() {
        // Clears the cover flag before the refresh, so a later show does not refresh again.
        if (TwitchLiveSettings.getInstance().getLiveCoverFlag()) {
            TwitchLiveSettings.getInstance().setLiveCoverFlag(false);
            refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The comment service may be absent, so every use is guarded against null.
        ChatManager chatService = (ChatManager) LiveManager.getCommentService();
        if (chatService != null) {
            chatService.start(this);
        }
    }

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // The data provider is started on every resume and stopped on every pause, so it runs only
        // while this screen is resumed.
        TwitchViewerCountPoller dataProvider = (TwitchViewerCountPoller) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.start(this);
        }
        // The comment service is restarted on resume only with the comments on, which is the
        // same condition that keeps onPause from stopping it.
        if (settings.isLiveActive()) {
            ChatManager chatService = (ChatManager) LiveManager.getCommentService();
            if (chatService != null) {
                chatService.start(this);
            }
        }
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        TwitchViewerCountPoller dataProvider = (TwitchViewerCountPoller) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.stop();
        }

        // Leaves the comment service running when settings are missing, the comments are on or
        // pausing is allowed; it stops only when none of these hold.
        if (settings == null || settings.isLiveActive() || settings.isPauseAllowed()) {
            return;
        }
        ChatManager chatService = (ChatManager) LiveManager.getCommentService();
        if (chatService != null) {
            chatService.stop();
        }

    }
}
