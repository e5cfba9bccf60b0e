/*
 * Keeps one FacebookApi.AccountListener in a final field, set once by the package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookAccountCallbackHolder {
    private final FacebookApi.AccountListener listener;

    FacebookAccountCallbackHolder(final FacebookApi.AccountListener listener) {
        this.listener = listener;
    }
}
