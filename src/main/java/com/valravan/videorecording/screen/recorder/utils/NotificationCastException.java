/*
 * Exception that wraps a message and a cause; @Keep stops code shrinking from removing it.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.support.annotation.Keep;

@Keep
final class NotificationCastException extends Exception {

    public NotificationCastException(final String message, final Throwable causedBy) {
        super(message, causedBy);
    }

}
