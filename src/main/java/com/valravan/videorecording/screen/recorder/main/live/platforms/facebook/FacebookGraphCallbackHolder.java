/*
 * Keeps one FacebookApi.ShareUrlListener in a final field, set once by the package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookGraphCallbackHolder {
    private final FacebookApi.ShareUrlListener listener;

    FacebookGraphCallbackHolder(final FacebookApi.ShareUrlListener graphCallback) {
        listener = graphCallback;
    }
}
