/*
 * Base class for YouTube work: subclasses supply execute, and the final call() runs it, reports
 * any Exception with a code tag, then rethrows it unchanged.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;

import java.util.concurrent.Callable;

public abstract class LiveTask<V> implements Callable<V> {
    @Override
    public final V call() {
        try {
            return execute();
        } catch (Exception e) {
            reportError(e);
            throw e;
        }
    }

    /**
     * The tag is the wrapped error code plus "_" and the message, so 403 with "forbidden" gives
     * 403_forbidden. Non-YouTube errors give -1, and a blank message leaves the code alone.
     */
    private void reportError(Throwable error) {
        int code = -1;
        String msg = null;
        if (error instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper _error = new YoutubeErrorWrapper(((YouTubeJsonResponseException) error));
            code = _error.getCode();
            msg = _error.getMessage();
        }

        String codeMsg = String.valueOf(code);
        if (msg != null && msg.trim().length() > 0) {
            codeMsg += "_" + msg;
        }
        LiveEventReporter.reportException("YouTube", codeMsg, error);
    }

    protected abstract V execute();
}
