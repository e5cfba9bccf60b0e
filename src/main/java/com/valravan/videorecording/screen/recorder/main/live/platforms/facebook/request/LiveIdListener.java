/*
 * Handles a successful live video creation. It copies the returned id, RTMP host and key into the
 * controller's session, then starts the share URL request, the next step in the chain. A token
 * failure is passed to the controller's listener only if one is still set.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.utils.Logger;

class LiveIdListener implements FacebookApi.LiveInfoListener {
    final LiveShareController controller;

    LiveIdListener(LiveShareController controller) {
        this.controller = controller;
    }

    @Override
    public void onObtainLiveInfo(String liveVideoId, String liveUrl, String liveSecretKey) {
        // The secret key is left out of the log on purpose.
        Logger.info(LiveShareController.HTTP_TAG, "liveVideoId: " + liveVideoId +
                "  sLiveHostUrl = " + liveUrl + "  sLiveSecretKey = <hidden>");
        controller.session.setLiveVideoId(liveVideoId);
        controller.session.setLiveHostUrl(liveUrl);
        // The key is set after the host so that this call builds the complete RTMP URL.
        controller.session.setLiveSecretKey(liveSecretKey);
        controller.fetchShareUrl(controller.session);
    }

    @Override
    public void onAccessTokenInvalid() {
        if (controller.listener != null) {
            Logger.info(LiveShareController.HTTP_TAG, "callback...onAccessTokenInvalid");
            controller.listener.onAccessTokenInvalid();
        }
    }
}
