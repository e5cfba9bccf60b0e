/*
 * Copies the TamagoLiveEnabled flag from a JSON pipe payload into app preferences. Empty data or
 * malformed JSON leaves the stored value as it was. A payload without the key stores false,
 * because optBoolean defaults to false.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveEnabledParser {

    public static void applyPipeData(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject object = new JSONObject(data);
                boolean enabled = object.optBoolean("TamagoLiveEnabled");
                Logger.info("tse", "TamagoLiveEnabled:" + enabled);
                AppPrefs.setTmgLiveEnabled(enabled);
            } catch (JSONException e) {
                Logger.info("tse", "get TamagoLiveEnabled from data pipe failed:");
            }
        }
    }
}
