/*
 * Reads the code, message and reason out of a YouTubeJsonResponseException's error details,
 * returning 0 or null when details are absent. The reason comes only from the first entry of the
 * errors list.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonError;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.util.List;

public class YoutubeErrorWrapper {
    private YouTubeJsonResponseException exception;
    private YouTubeJsonError errorDetails;
    /**
     * Set only as a side effect of getReason; it stays null until that is called.
     */
    private YouTubeJsonError.ErrorInfo firstError;

    public YoutubeErrorWrapper(YouTubeJsonResponseException ex) {
        this.exception = ex;
        // Details are read once here; a null exception throws NullPointerException.
        errorDetails = exception.getErrorDetails();
    }

    public int getCode() {
        return (errorDetails != null ? errorDetails.getCode() : 0);
    }

    public String getMessage() {
        return (errorDetails != null ? errorDetails.getMessage() : null);
    }

    public String getReason() {
        if (errorDetails != null) {
            List<YouTubeJsonError.ErrorInfo> errors = errorDetails.getErrors();
            // Any errors after the first are ignored; an empty or null list gives a null reason.
            if (errors != null && errors.size() > 0) {
                firstError = errors.get(0);
                return (firstError != null ? firstError.getReason() : null);
            }
        }

        return null;
    }
}
