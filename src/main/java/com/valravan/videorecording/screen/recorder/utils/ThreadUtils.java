package com.valravan.videorecording.screen.recorder.utils;

/**
 * The thread helpers of {@link com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils}
 * under the package that the floating-window and donation code imports.
 */
public class ThreadUtils extends com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils {
}
