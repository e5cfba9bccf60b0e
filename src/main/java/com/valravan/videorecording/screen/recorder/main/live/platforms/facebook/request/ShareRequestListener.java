/*
 * Relays failures of the live video update request to the controller's Listener. A timeout goes to
 * onTimeout, a login need to onAccessTokenInvalid, and an exception to onException. onErrorCode is
 * not overridden here.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookErrorHandler;

class ShareRequestListener extends FacebookErrorHandler.EmptyCallback {
    final ShareStartListener shareStartListener;

    ShareRequestListener(ShareStartListener shareStartListener) {
        this.shareStartListener = shareStartListener;
    }

    @Override
    public void onTimeout() {
        // Each of these callbacks null-checks the listener, like ShareStartListener.onSuccess.
        if (shareStartListener.controller.listener != null) {
            shareStartListener.controller.listener.onTimeout();
        }
    }

    @Override
    public void onNeedLogin() {
        if (shareStartListener.controller.listener != null) {
            shareStartListener.controller.listener.onAccessTokenInvalid();
        }
    }

    @Override
    public void onException(Exception e) {
        if (shareStartListener.controller.listener != null) {
            shareStartListener.controller.listener.onException(e);
        }
    }
}
