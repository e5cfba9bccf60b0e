/*
 * Wraps each read and write of Settings.System in a catch of any exception and logs the key and
 * message under TAG, so failures never reach the caller. getInt and putInt make the same calls as
 * getSystemInt and putSystemSettingInt.
 */
package com.valravan.videorecording.screen.recorder.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Values kept in the system settings (Settings.System), which outlive the app's own data and a
 * reinstall. Reads give the default and writes give false when the setting can't be used.
 */
public class SettingsPrefs {

    private static final String TAG = "SettingsPrefs";

    /** Whether this app may write system settings (WRITE_SETTINGS granted). */
    public static boolean canWriteSettings(Context context) {
        // Any exception from the check reads as no permission.
        try {
            return Settings.System.canWrite(context);
        } catch (Exception e) {
            return false;
        }
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getSystemInt(context, key, defaultValue);
    }

    public static int getSystemInt(Context context, String key, int defaultValue) {
        try {
            // A key with no stored value gives defaultValue without throwing; the catch covers
            // failures of the lookup itself.
            return Settings.System.getInt(context.getContentResolver(), key, defaultValue);
        } catch (Exception e) {
            Logger.warn(TAG, "read " + key + " failed: " + e.getMessage());
            return defaultValue;
        }
    }

    public static long getLong(Context context, String key, long defaultValue) {
        try {
            return Settings.System.getLong(context.getContentResolver(), key, defaultValue);
        } catch (Exception e) {
            Logger.warn(TAG, "read " + key + " failed: " + e.getMessage());
            return defaultValue;
        }
    }

    public static boolean putInt(Context context, String key, int value) {
        return putSystemSettingInt(context, key, value);
    }

    public static boolean putSystemSettingInt(Context context, String key, int value) {
        try {
            // True only when the settings provider took the value. Writing needs the grant that
            // canWriteSettings checks; without it the call fails into the catch and gives false.
            return Settings.System.putInt(context.getContentResolver(), key, value);
        } catch (Exception e) {
            Logger.warn(TAG, "write " + key + " failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean putLong(Context context, String key, long value) {
        try {
            return Settings.System.putLong(context.getContentResolver(), key, value);
        } catch (Exception e) {
            Logger.warn(TAG, "write " + key + " failed: " + e.getMessage());
            return false;
        }
    }
}
