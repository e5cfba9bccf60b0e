/*
 * Turns live-streaming state changes into notification style choices. The constructor registers a
 * listener with LiveStateRegistry: a live start calls onLiveStyleSelected, a live stop calls
 * onRecordStyleSelected, and a pause changes nothing. Events arriving before setListener are
 * dropped. Construction alone adds the registration, so unregister must be called to remove it.
 */
package com.valravan.videorecording.screen.recorder.main.foreground;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveStateRegistry;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class NotificationSwitcher {

    private SwitchListener listener;

    private LiveStateRegistry.LiveStateListener liveCallback = new LiveStateRegistry.LiveStateListener() {
        @Override
        public void onLiving() {
            Logger.info("NotificationSwitcher", "直播开始，切换通知为直播样式");
            if (listener != null) {
                listener.onLiveStyleSelected();
            }
        }

        // A paused stream keeps the live style.
        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
            Logger.info("NotificationSwitcher", "直播结束，切换通知为录屏样式");
            if (listener != null) {
                listener.onRecordStyleSelected();
            }
        }
    };

    public NotificationSwitcher() {
        LiveStateRegistry.addListener(liveCallback);
    }

    public void setListener(SwitchListener listener) {
        this.listener = listener;
    }

    /**
     * 停止监听直播状态
     */
    public void unregister() {
        LiveStateRegistry.removeListener(liveCallback);
    }

    public interface SwitchListener {
        void onRecordStyleSelected();

        void onLiveStyleSelected();
    }
}
