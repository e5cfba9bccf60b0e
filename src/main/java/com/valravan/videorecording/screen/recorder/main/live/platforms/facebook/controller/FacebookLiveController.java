/*
 * Facebook live screen fragment that starts and stops the shared comment and viewer-count pollers
 * held by LiveManager as it moves through its lifecycle. The chat poller is started on attach and,
 * while live, on every resume; it is stopped on pause only when not live and shouldKeepPolling
 * returns false, so comments keep flowing during a broadcast. The viewer-count poller runs only
 * between resume and pause. onShow refreshes once each time the cover flag has been set.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.controller;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.ViewerCountPoller;

public class FacebookLiveController extends BaseLiveFragment {
    @Override
    protected void onCommentsShown(boolean selected) {
        LiveEventReporter.reportCommentsShow("Facebook");
    }

    @Override
    protected void onShow() {
        // The cover flag is cleared before the refresh, so the viewer data is refreshed at most
        // once per time the flag is set.
        if (FacebookPrefs.getInstance().getLiveCoverFlag()) {
            FacebookPrefs.getInstance().setLiveCoverFlag(false);
            refresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires LiveManager to hold a FacebookChatPoller; any other non-null type
        // would throw ClassCastException.
        FacebookChatPoller commentService = (FacebookChatPoller) LiveManager.getCommentService();
        if (commentService != null) {
            commentService.start(this);
        }
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // Viewer counts are polled only while the fragment is resumed, live or not.
        ViewerCountPoller dataProvider = (ViewerCountPoller) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.start(this);
        }
        // Chat polling is restarted here only while live; outside a broadcast it relies on the
        // start made in onAttach.
        if (LiveManager.isLiving()) {
            FacebookChatPoller commentService = (FacebookChatPoller) LiveManager.getCommentService();
            if (commentService != null) {
                commentService.start(this);
            }
        }
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        // Stopped on every pause regardless of live state.
        ViewerCountPoller dataProvider = (ViewerCountPoller) LiveManager.getDataProvider();
        if (dataProvider != null) {
            dataProvider.stop();
        }
        // Both conditions must hold: while live, or when shouldKeepPolling asks for it, comments
        // keep polling after the screen is paused.
        if (!LiveManager.isLiving() && !shouldKeepPolling()) {
            FacebookChatPoller commentService = (FacebookChatPoller) LiveManager.getCommentService();
            if (commentService != null) {
                commentService.stop();
            }
        }
    }
}
