/*
 * Holds six nested checked exception types that differ only in name. Each takes a message and,
 * optionally, a cause, and adds no fields, so callers tell failures apart only by catching the
 * specific type.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.support.annotation.Keep;

public class ExceptionUtil {
    @Keep
    public static class FileTooLargeException extends Exception {
        public FileTooLargeException(String detailMessage) {
            super(detailMessage);
        }

        public FileTooLargeException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    @Keep
    public static class PTSErrorException extends Exception {
        public PTSErrorException(String detailMessage) {
            super(detailMessage);
        }

        public PTSErrorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    @Keep
    public static class AVSyncException extends Exception {
        public AVSyncException(String detailMessage) {
            super(detailMessage);
        }

        public AVSyncException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Unrelated to java.lang.InterruptedException: both extend Exception directly, so a catch for
     * one does not catch the other.
     */
    @Keep
    public static class InterruptedException extends Exception {
        public InterruptedException(String detailMessage) {
            super(detailMessage);
        }

        public InterruptedException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    @Keep
    public static class OutOfSpaceException extends Exception {
        public OutOfSpaceException(String detailMessage) {
            super(detailMessage);
        }

        public OutOfSpaceException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    @Keep
    public static class UnsupportedFileException extends Exception {
        public UnsupportedFileException(String detailMessage) {
            super(detailMessage);
        }

        public UnsupportedFileException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
