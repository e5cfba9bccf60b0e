/*
 * Converts a StreamCredentials to a two-key JSON string and back. toJson writes token under "name"
 * and channelName under "picture", and returns null for null input, an empty token or a JSON
 * failure. fromJson passes "name" and "picture" to the constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.StreamCredentials;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchUserParser {
    public static String toJson(StreamCredentials user) {
        if (user == null) return null;

        if (!TextUtils.isEmpty(user.token)) {
            JSONObject result = new JSONObject();
            try {
                result.put("name", user.token);
                result.put("picture", user.channelName);
                Logger.info("twicategutl", "parse to string = " + result.toString());
                return result.toString();
            } catch (JSONException e) {
                // ignore
            }
        }

        return null;
    }

    public static StreamCredentials fromJson(String str) {
        if (TextUtils.isEmpty(str)) {
            Logger.info("twicategutl", "twitch parse string is null");
            return null;
        }
        try {
            JSONObject in = new JSONObject(str);
            // "name" is required: getString throws when it is absent and the catch turns that into
            // null. A missing "picture" becomes an empty string.
            String name = in.getString("name");
            String pic = in.optString("picture");
            return new StreamCredentials(name, pic);
        } catch (JSONException e) {
            return null;
        }
    }
}
