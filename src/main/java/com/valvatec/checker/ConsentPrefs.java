/*
 * Stores the consent flag and the user plan flag in the private "consent_config"
 * SharedPreferences. The preferences object is created once per process and shared by every
 * caller.
 */
package com.valvatec.checker;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentPrefs {

    /**
     * Built from the application context on first use, so no activity is held. Double-checked
     * locking ensures only one instance is created.
     */
    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            synchronized (ConsentPrefs.class) {
                if (prefs == null) {
                    prefs = context.getApplicationContext().getSharedPreferences("consent_config", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public static void setUserAgreed(Context context, boolean agreed) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following isUserAgreed already sees the new value.
        getPrefs(context).edit().putBoolean("uap", agreed).apply();
    }

    public static boolean isUserAgreed(Context context) {
        return getPrefs(context).getBoolean("uap", false);
    }

    public static void setPlanEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("uauep", enabled).apply();
    }

    public static boolean isPlanEnabled(Context context) {
        // The plan flag defaults to true when never set, while agreement defaults to false.
        return getPrefs(context).getBoolean("uauep", true);
    }
}
