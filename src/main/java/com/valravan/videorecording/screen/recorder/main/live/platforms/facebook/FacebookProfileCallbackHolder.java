/*
 * Keeps one FacebookApi.ProfileListener in a final field, set once by the package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookProfileCallbackHolder {
    private final FacebookApi.ProfileListener listener;

    FacebookProfileCallbackHolder(final FacebookApi.ProfileListener profileCallback) {
        listener = profileCallback;
    }
}
