/*
 * Static crash hooks: reporting an error only resets the shared recording-in-progress preference,
 * and initialize takes the application but has an empty body.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.app.Application;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;

public class CrashReporter {

    private static String appKey = "YOUR_APP_KEY";
    private static String appSecret = "YOUR_APP_SECRET";

    /**
     * Ignores the exception; it only clears the recording-in-progress flag.
     */
    static void handleError(Exception e) {
        // The flag is written only when it is set, so repeated errors after the reset cause no
        // further preference writes.
        if (AppPrefs.isRecordingInProgress()) {
            AppPrefs.setRecordingInProgress(false);
        }
    }

    static public void initialize(final Application app) {
    }

}
