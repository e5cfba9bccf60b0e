/*
 * Turns failures of the live video creation request into callbacks on the controller's Listener. A
 * timeout goes to onTimeout, a login need to onAccessTokenInvalid, and an exception to
 * onException. Error codes are mapped separately. Each callback does nothing once cancelRequest
 * has cleared the listener.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookErrorHandler;
import com.valravan.videorecording.screen.recorder.utils.Logger;

class LiveIdRequestListener extends FacebookErrorHandler.EmptyCallback {
    final LiveIdListener liveIdListener;

    LiveIdRequestListener(LiveIdListener liveIdListener) {
        this.liveIdListener = liveIdListener;
    }

    @Override
    public void onTimeout() {
        Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : onTimeout");
        // The listener is cleared by cancelRequest, so it is checked before use.
        if (liveIdListener.controller.listener == null) {
            return;
        }
        liveIdListener.controller.listener.onTimeout();
    }

    @Override
    public void onNeedLogin() {
        Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : onNeedLogin");
        if (liveIdListener.controller.listener == null) {
            return;
        }
        liveIdListener.controller.listener.onAccessTokenInvalid();
    }

    @Override
    public void onException(Exception e) {
        Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : onException");
        if (liveIdListener.controller.listener == null) {
            return;
        }
        liveIdListener.controller.listener.onException(e);
    }

    @Override
    public void onErrorCode(int errorCode) {
        // The null check comes before the code is looked at, so codes that arrive after a cancel
        // are dropped.
        if (liveIdListener.controller.listener == null) {
            return;
        }
        // Code 420 becomes onAccessTokenInvalid and code 2 becomes onLackPermission. Any other
        // code produces no callback, so the listener hears nothing for it.
        if (errorCode == 420) {
            Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : onAuthError");
            liveIdListener.controller.listener.onAccessTokenInvalid();
        } else if (errorCode == 2) {
            Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : lack permission");
            liveIdListener.controller.listener.onLackPermission();
        }

    }
}
