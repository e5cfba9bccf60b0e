/*
 * Builds the store page link for the running app by appending its package name, read from the
 * application context, to the store's details address.
 */
package com.valravan.videorecording.screen.recorder.utils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

/**
 * Links to this app that are put into shared messages.
 */
public class AppLinks {

    /** The app's store page. */
    public static String getShareLink() {
        return "https://play.google.com/store/apps/details?id="
                + DuRecorderApplication.getAppContext().getPackageName();
    }
}
