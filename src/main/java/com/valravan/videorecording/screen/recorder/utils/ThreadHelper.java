package com.valravan.videorecording.screen.recorder.utils;

import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

/**
 * The thread helpers of {@link ThreadUtils} under the name that the media, picture and editor
 * code calls.
 */
public class ThreadHelper extends ThreadUtils {
}
