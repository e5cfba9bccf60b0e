/*
 * Handles success of the live video update. It schedules the delayed video info request and then
 * tells the controller's listener the live has started. onFailure has an empty body.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;

class ShareStartListener implements FacebookApi.AccessListener {
    final LiveShareController controller;

    ShareStartListener(LiveShareController controller) {
        this.controller = controller;
    }

    @Override
    public void onFailure() {

    }

    @Override
    public void onSuccess() {
        // Polling is scheduled even when the listener is already null; only the onStarted call
        // depends on it.
        controller.startPolling();
        if (controller.listener != null) {
            controller.listener.onStarted();
        }
    }
}
