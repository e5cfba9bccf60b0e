/*
 * Pairs a FacebookApi.ErrorListener with an error message string, both kept in final fields set
 * once by the package-private constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

final class FacebookErrorCallbackHolder {
    private final FacebookApi.ErrorListener listener;
    private final String message;

    FacebookErrorCallbackHolder(final FacebookApi.ErrorListener errorCallback, final String errorMessage) {
        listener = errorCallback;
        message = errorMessage;
    }
}
