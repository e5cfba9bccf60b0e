/*
 * Ads are reported as disabled for every context. The channel is the stored referrer when it is
 * non-null and non-empty; otherwise it comes from PackageUtils.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;

public class AdHelper {

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static String getChannel(Context context) {
        String referrer = AppPrefs.getReferrer();
        if (referrer != null && !referrer.isEmpty()) {
            return referrer;
        }
        return PackageUtils.getChannel(context);
    }

}
