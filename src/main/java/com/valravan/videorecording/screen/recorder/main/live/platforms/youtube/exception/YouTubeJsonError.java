/*
 * Holds the error object of a YouTube Data API answer as plain fields. Code and message have
 * getters and setters; the list of ErrorInfo has only a getter. toString prints everything for
 * logs, nesting each ErrorInfo's own toString.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception;

import java.util.List;

/**
 * The "error" object of a YouTube Data API answer: the HTTP code, a message, and the reasons of
 * each failure.
 */
public class YouTubeJsonError {
    private int code;
    private String message;
    private List<ErrorInfo> errors;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the list as held, which stays null if nothing filled it.
     */
    public List<ErrorInfo> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return "YouTubeJsonError{code=" + code + ", message='" + message + "', errors=" + errors + "}";
    }

    /** One failure: the reason is a key such as "liveStreamingNotEnabled". */
    public static class ErrorInfo {
        private String domain;
        private String reason;
        private String message;

        /**
         * Only the reason has a getter; domain and message show up only in toString.
         */
        public String getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return "{domain='" + domain + "', reason='" + reason + "', message='" + message + "'}";
        }
    }
}
