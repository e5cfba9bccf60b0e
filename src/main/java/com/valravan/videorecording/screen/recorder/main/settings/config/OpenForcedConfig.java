/*
 * Parses a JSON object with boolean "enabled" and "openForced" flags into static fields. apply
 * then picks one of three window modes in AppPrefs: full overlay with watermark when forced,
 * watermark on when only enabled, otherwise camera capture without watermark. Each branch writes
 * prefs only when the current mode differs from the target, so calling apply again with the same
 * config changes nothing.
 */
package com.valravan.videorecording.screen.recorder.main.settings.config;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenForcedConfig {

    private static boolean enabled;
    private static boolean openForced;


    /**
     * Fields keep their earlier values when json is null or cannot be parsed. On a first call both
     * default to false, so the camera capture branch runs.
     */
    public static void apply(String json){
        parseConfig(json);
        if (openForced) {
            if (!AppPrefs.isFullOverlayWindowMode()){
                AppPrefs.setWatermarkEnabled(true);
                AppPrefs.setFullOverlayWindowMode(true);
            }
        }else {
            if (enabled) {
                if (!AppPrefs.isAllowOverlayWindowMode()) {
                    AppPrefs.setWatermarkEnabled(true);
                }
            } else {
                if (!AppPrefs.isCameraCaptureWindowMode()) {
                    AppPrefs.setWatermarkEnabled(false);
                    AppPrefs.setCameraCaptureWindowMode(true);
                }
            }
        }
   }

    private static void parseConfig(String json){
        if (json == null) return;
        try {
            JSONObject jo = new JSONObject(json);
            enabled = jo.getBoolean("enabled");
            // If "openForced" is missing, the exception is thrown after enabled has already been
            // updated, leaving the two flags from different configs.
            openForced = jo.getBoolean("openForced");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
