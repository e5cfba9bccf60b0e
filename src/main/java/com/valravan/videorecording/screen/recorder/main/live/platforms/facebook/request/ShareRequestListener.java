package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookErrorHandler;

class ShareRequestListener extends FacebookErrorHandler.EmptyCallback {
    final ShareStartListener shareStartListener;

    ShareRequestListener(ShareStartListener shareStartListener) {
        this.shareStartListener = shareStartListener;
    }

    @Override
    public void onTimeout() {
        // None of these callbacks null-check the listener, unlike ShareStartListener.onSuccess.
        shareStartListener.controller.listener.onTimeout();
    }

    @Override
    public void onNeedLogin() {
        shareStartListener.controller.listener.onAccessTokenInvalid();
    }

    @Override
    public void onException(Exception e) {
        shareStartListener.controller.listener.onException(e);
    }
}
