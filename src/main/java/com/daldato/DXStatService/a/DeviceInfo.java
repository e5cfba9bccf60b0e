/*
 * Returns facts about the running device straight from android.os.Build constants, which are fixed
 * for the process, so the methods keep no state and need no call order.
 */
package com.daldato.DXStatService.a;

import android.content.Context;
import android.os.Build;

/**
 * Device facts that reports append to their keys.
 */
public class DeviceInfo {

    /** The device's maker. */
    public static String getManufacturer(Context context) {
        return Build.MANUFACTURER;
    }

    /** The device's model. */
    public static String getModel(Context context) {
        return Build.MODEL;
    }

    /** The Android release. */
    public static String getAndroidRelease(Context context) {
        return Build.VERSION.RELEASE;
    }
}
