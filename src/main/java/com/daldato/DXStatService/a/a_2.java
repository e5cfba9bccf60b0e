package com.daldato.DXStatService.a;

import android.content.Context;
import android.os.Build;

/**
 * Device facts that reports append to their keys.
 */
public class a_2 {

    /** The device's maker. */
    public static String k(Context context) {
        return Build.MANUFACTURER;
    }

    /** The device's model. */
    public static String l(Context context) {
        return Build.MODEL;
    }

    /** The Android release. */
    public static String p(Context context) {
        return Build.VERSION.RELEASE;
    }
}
