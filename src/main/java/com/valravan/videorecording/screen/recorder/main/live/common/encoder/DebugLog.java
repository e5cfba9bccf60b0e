/*
 * Sends a debug message to the app logger with the tag prefixed by LiveDebugLog_.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import com.valravan.videorecording.screen.recorder.utils.Logger;

public class DebugLog {

    public static void log(String tag, String value) {
        Logger.info("LiveDebugLog_" + tag, value);
    }
}
