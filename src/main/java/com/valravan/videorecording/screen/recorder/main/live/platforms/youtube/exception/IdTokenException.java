/*
 * Plain checked exception with empty and message-with-cause constructors, marked @Keep so
 * minification does not remove it.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception;

import android.support.annotation.Keep;

@Keep
public class IdTokenException extends Exception {

    public IdTokenException() {
        super();
    }

    public IdTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
