package com.daldato.DXStatService.stat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the stats SDK's device token (the SDK fetched it from its token service, which
 * can't be reached here): a random token made on first use and kept in the app's preferences.
 */
public class TokenManager {

    private static boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dx_token", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
