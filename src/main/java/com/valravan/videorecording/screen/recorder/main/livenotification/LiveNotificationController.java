/*
 * Supplies the live-stream notification to the foreground notification framework and keeps it in
 * step with the live session. The constructor registers stateListener on the platform service.
 * Each state event stores a code in liveState and calls the callback, so the notification is
 * rebuilt through createNotification. setCallback must be called before any state event arrives,
 * and onStop unregisters the listener.
 */
package com.valravan.videorecording.screen.recorder.main.livenotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.main.foreground.BaseNotificationProvider;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floatwindow.LiveFloatWindowManager;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class LiveNotificationController extends BaseNotificationProvider {

    private NotificationCallback listener;

    private BaseLiveSession liveManager;
    private LiveSettings liveInfo;

    private Context context;

    // 1 = living, 2 = paused, 3 = stopped
    private int liveState = 1;

    public LiveNotificationController(Context context) {
        this.context = context;
        this.liveManager = LiveManager.getPlatformService();
        liveManager.addStateListener(stateListener);
        liveInfo = LiveManager.getPlatformSettings();
    }

    @Override
    public Notification createNotification() {
        // Passes liveInfo.isLiveActive() as the comment-open flag, which chooses the comment icon.
        return LiveNotificationBuilder.buildNotification(context, liveState, liveInfo.isLiveActive());
    }

    @Override
    public NotificationChannel createChannel() {
        return LiveNotificationBuilder.createChannel();
    }

    @Override
    public void handleAction(Context context, String action, Bundle extras) {
        // Collapses the status bar with the stored context. It then forwards the action to the
        // float window manager with the passed context, but only while a platform service exists.
        SystemUtils.collapseStatusBar(this.context);
        if (LiveManager.getPlatformService() != null) {
            LiveFloatWindowManager.getInstance(context).onNotificationAction(action);
        }
    }

    @Override
    public void setCallback(NotificationCallback callback) {
        this.listener = callback;
    }

    @Override
    public void onStop() {
        liveManager.removeStateListener(stateListener);
    }

    private BaseLiveSession.LiveStateListener stateListener = new BaseLiveSession.LiveStateListener() {
        @Override
        public void onLiving() {
            liveState = 1;
            listener.onChanged();
        }

        @Override
        public void onPrepared() {

        }

        @Override
        public void onPaused() {
            liveState = 2;
            listener.onChanged();
        }

        @Override
        public void onStopped() {
            liveState = 3;
            listener.onChanged();
        }
    };

}
