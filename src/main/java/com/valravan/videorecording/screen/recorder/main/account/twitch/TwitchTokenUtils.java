/*
 * Reads and writes the Twitch access token, which is kept as the stream token in
 * TwitchLiveSettings, and builds the "OAuth <token>" authorization header from it.
 */
package com.valravan.videorecording.screen.recorder.main.account.twitch;

import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;

public class TwitchTokenUtils {

    public static String getAuthorizationHeader() {
        return "OAuth " + getAccessToken();
    }

    public static void saveAccessToken(String token) {
        TwitchLiveSettings.getInstance().setStreamToken(token);
    }

    public static String getAccessToken() {
        return TwitchLiveSettings.getInstance().getStreamToken();
    }
}
