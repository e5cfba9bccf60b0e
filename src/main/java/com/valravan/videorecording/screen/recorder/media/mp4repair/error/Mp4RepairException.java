/*
 * An IOException that records whether a repair error is fatal; the message-only and cause-only
 * constructors leave that flag false.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.error;

import java.io.IOException;

public class Mp4RepairException extends IOException {
    private final boolean fatal;

    public Mp4RepairException(String message) {
        this(message, false);
    }

    public Mp4RepairException(String message, boolean fatal) {
        super(message);
        this.fatal = fatal;
    }

    public Mp4RepairException(Throwable e) {
        super(e);
        this.fatal = false;
    }

    /**
     * Package-private, so only classes in this error package can read the flag.
     */
    boolean isFatal() {
        return fatal;
    }
}
