/*
 * Holds a fixed error result: getCode always returns 0 and getMessage always returns null.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state;

public class DefaultYoutubeError {

    public int getCode() {
        return 0;
    }

    public String getMessage() {
        return null;
    }
}
