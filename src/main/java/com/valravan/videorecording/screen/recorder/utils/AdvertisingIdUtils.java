/*
 * Answers every advertising id lookup with null, whatever the context, and contacts no service.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;

/**
 * Stand-in for the Google Play advertising id, which comes from an ad service that is not part
 * of this build: there is never an id, so callers report an empty one.
 */
public class AdvertisingIdUtils {

    public static String getAdvertisingId(Context context) {
        return null;
    }
}
