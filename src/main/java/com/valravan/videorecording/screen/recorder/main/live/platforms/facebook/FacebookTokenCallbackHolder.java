/*
 * Keeps one FacebookApi.TokenListener in a final field, set once by its package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookTokenCallbackHolder {
    private final FacebookApi.TokenListener listener;

    FacebookTokenCallbackHolder(final FacebookApi.TokenListener listener) {
        this.listener = listener;
    }
}
