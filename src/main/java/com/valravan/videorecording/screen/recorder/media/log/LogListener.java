package com.valravan.videorecording.screen.recorder.media.log;

/**
 * Receives the errors and messages dispatched by {@link ErrorReporter}
 *
 */
public interface LogListener {
    /**
     *
     * @param tag all the error reports classification parameters, you can use this
     *            argument to group them
     * @param throwable throwable collected
     */
    void logError(String tag, Throwable throwable);

    /**
     * Receives a throwable dispatched without a tag; each registered listener gets every
     * dispatched throwable.
     */
    void logThrowable(Throwable throwable);

    /**
     * normal message log
     * @param level log level
     * @param tag log tag
     * @param msg log message
     */
    void logMessage(String level, String tag, String msg);
}
