/*
 * Reads "enabled" and "force" from a JSON string and copies enabled into the
 * only-close-float-window pref. It does so only if the user has not closed the camera float
 * window, unless force is set.
 */
package com.valravan.videorecording.screen.recorder.main.settings.config;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShakeConfig {

    public static final String TAG = "a";

    private static boolean enabled;
    private static boolean forced;

    public static void apply(String configString) {
        parseConfig(configString);
        if (forced || !AppPrefs.isUserClosedCameraFloatWindow()) {
            AppPrefs.setOnlyCloseFloatWindow(enabled);
        }
    }

    /**
     * On a JSON error the raw string is logged, and the static fields keep their previous values,
     * which apply then uses.
     */
    private static void parseConfig(String string){
        try {
            JSONObject jo = new JSONObject(string);
            enabled = jo.getBoolean("enabled");
            forced = jo.getBoolean("force");
        } catch (JSONException e) {
            Logger.error(TAG, "json error , string content = " + string, e);
        }
    }
}
