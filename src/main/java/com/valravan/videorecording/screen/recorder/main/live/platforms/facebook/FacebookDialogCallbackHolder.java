/*
 * Keeps one FacebookApi.DialogListener in a final field, set once by the package-private
 * constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookDialogCallbackHolder {
    private final FacebookApi.DialogListener listener;

    FacebookDialogCallbackHolder(final FacebookApi.DialogListener dialogCallback) {
        listener = dialogCallback;
    }
}
