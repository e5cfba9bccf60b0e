package com.valravan.videorecording.screen.recorder.media.callback;

/**
 * Receives the errors and messages dispatched by {@link com.valravan.videorecording.screen.recorder.media.report.ErrorReporter}
 *
 */
public interface ErrorCallback {
    /**
     *
     * @param tag all the error reports classification parameters, you can use this
     *            argument to group them
     * @param throwable throwable collected
     */
    void onError(String tag, Throwable throwable);

    /**
     * Receives a throwable dispatched without a tag; each registered listener gets every
     * dispatched throwable.
     */
    void onError(Throwable throwable);

    /**
     * normal message log
     * @param level log level
     * @param tag log tag
     * @param msg log message
     */
    void onCounter(String level, String tag, String msg);
}
