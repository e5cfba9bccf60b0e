/*
 * Keeps one FacebookApi.LiveInfoListener in a final field, set once by the package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookLoginCallbackHolder {
    private final FacebookApi.LiveInfoListener listener;

    FacebookLoginCallbackHolder(final FacebookApi.LiveInfoListener loginCallback) {
        listener = loginCallback;
    }
}
