/*
 * Plain checked exception offering an empty constructor and one taking a message and a cause.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception;

public class LiveChatException extends Exception {

    public LiveChatException() {
        super();
    }

    public LiveChatException(String message, Throwable cause) {
        super(message, cause);
    }

}
