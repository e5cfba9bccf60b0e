/*
 * Keeps one FacebookApi.VideoIdListener in a final field, set once by the package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookShareCallbackHolder {
    private final FacebookApi.VideoIdListener listener;

    FacebookShareCallbackHolder(final FacebookApi.VideoIdListener shareCallback) {
        listener = shareCallback;
    }
}
