/*
 * Reads a server JSON config of poll intervals in seconds and stores each positive value in the
 * YouTube, Facebook or Twitch settings. Each platform object is optional and handled on its own. A
 * string that isn't a JSON object changes nothing, since only the initial parse can throw here.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PollIntervalParser {

    /**
     * 解析从服务器返回的轮询时间配置（单位：秒）
     */
    public static void parse(String result) {
        // Null or whitespace-only input leaves all settings unchanged.
        if (result == null || result.trim().length() == 0) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            //ytb
            JSONObject youtube = json.optJSONObject("YouTube");
            if (youtube != null) {
                // optLong yields 0 for a missing or non-numeric key, which the positive check
                // skips, so the stored interval stays as it was.
                long minInterval = youtube.optLong("MinInterval");
                Logger.info("lcpit", "YTB Chat poll interval:" + minInterval + "s.");
                if (minInterval > 0) {
                    // LiveSettings here is the YouTube state class imported above, not the shared
                    // manager.LiveSettings.
                    LiveSettings.getInstance().setLiveCheckInterval(minInterval);
                }

                minInterval = youtube.optLong("VMinInterval");
                Logger.info("lcpit", "YTB Viewer poll interval:" + minInterval + "s.");
                if (minInterval > 0) {
                    LiveSettings.getInstance().setVideoInterval(minInterval);
                }

                // This key and the next default to 10 when absent, so a missing key still writes
                // 10 seconds; only an explicit zero or negative value is skipped.
                minInterval = youtube.optLong("OtherLiveViewerCountInterval", 10);
                Logger.info("lcpit", "YTB 直播详情页 Viewer poll interval:" + minInterval + "s.");
                if (minInterval > 0) {
                    LiveSettings.getInstance().setOfflineVideoPollInterval(minInterval);
                }

                minInterval = youtube.optLong("OtherLiveChatInterval", 10);
                Logger.info("lcpit", "YTB 直播详情页 Live chat poll interval:" + minInterval + "s.");
                if (minInterval > 0) {
                    LiveSettings.getInstance().setOfflineCheckPollInterval(minInterval);
                }

                // Likewise, an absent SMinInterval stores 5 seconds.
                minInterval = youtube.optLong("SMinInterval", 5);
                Logger.info("lcpit", "YTB 直播订阅列表 poll interval:" + minInterval + "s.");
                if (minInterval > 0) {
                    LiveSettings.getInstance().setSyncInterval(minInterval);
                }
            }
            //facebook
            JSONObject facebook = json.optJSONObject("Facebook");
            if (facebook != null) {
                // Facebook and Twitch read only MinInterval. For example,
                // {"Twitch":{"MinInterval":20}} sets the Twitch check interval to 20 and leaves
                // the other platforms untouched.
                long minInterval = facebook.optLong("MinInterval");
                Logger.info("lcpit", "FB Chat poll interval:" + minInterval + "s.");
                if (minInterval > 0) {
                    FacebookPrefs.getInstance().setLiveCheckInterval(minInterval);
                }
            }
            //twitch
            JSONObject twitch = json.optJSONObject("Twitch");
            if (twitch != null) {
                long minInterval = twitch.optLong("MinInterval");
                Logger.info("lcpit", "TT Chat poll interval:" + minInterval + "s.");
                if (minInterval > 0) {
                    TwitchLiveSettings.getInstance().setCheckInterval(minInterval);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
