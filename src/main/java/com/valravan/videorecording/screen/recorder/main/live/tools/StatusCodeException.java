/*
 * An IOException that carries a numeric status code, so callers can tell status errors apart: a
 * code of 404 gives the message "status error: 404", and @Keep keeps the class through code
 * shrinking.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools;

import android.support.annotation.Keep;

import java.io.IOException;

@Keep
public class StatusCodeException extends IOException {
    private int mStatusCode;

    public StatusCodeException(int code) {
        super("status error: " + code);
        mStatusCode = code;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
