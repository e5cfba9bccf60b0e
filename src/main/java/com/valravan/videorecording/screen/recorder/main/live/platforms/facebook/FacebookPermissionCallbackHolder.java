/*
 * Keeps one FacebookApi.AccessListener in a final field, set once by the package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookPermissionCallbackHolder {
    private final FacebookApi.AccessListener listener;

    FacebookPermissionCallbackHolder(final FacebookApi.AccessListener listener) {
        this.listener = listener;
    }
}
