/*
 * Checked exception derived from IOException, so existing IOException handlers also catch it; it
 * offers constructors for a message, a cause, both or neither.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.util;

import android.support.annotation.Keep;

import java.io.IOException;

@Keep
public class RepairException extends IOException {

    public RepairException() {
    }

    public RepairException(String message) {
        super(message);
    }

    public RepairException(Throwable cause) {
        super(cause);
    }

    public RepairException(String message, Throwable cause) {
        super(message, cause);
    }
}
