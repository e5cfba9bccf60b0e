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
        // The listener is not null-checked here; after cancelRequest this call throws
        // NullPointerException.
        liveIdListener.controller.listener.onTimeout();
    }

    @Override
    public void onNeedLogin() {
        Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : onNeedLogin");
        liveIdListener.controller.listener.onAccessTokenInvalid();
    }

    @Override
    public void onException(Exception e) {
        Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : onException");
        liveIdListener.controller.listener.onException(e);
    }

    @Override
    public void onErrorCode(int errorCode) {
        // Error 420 counts as an auth failure, and 2 as a missing permission; any other code is
        // ignored.
        if (errorCode == 420) {
            Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : onAuthError");
            liveIdListener.controller.listener.onAccessTokenInvalid();
        } else if (errorCode == 2) {
            Logger.info(LiveShareController.HTTP_TAG, "FacebookLiveVideoIdRequest : lack permission");
            liveIdListener.controller.listener.onLackPermission();
        }

    }
}
