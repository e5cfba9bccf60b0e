/*
 * Parses a JSON string of feature switches and writes each boolean into a preference or settings
 * holder, logging every value under the "fse" tag. Null input does nothing. If the string is not
 * valid JSON, the JSONObject constructor throws before any setter runs, so every stored value
 * keeps its previous state.
 */
package com.valravan.videorecording.screen.recorder.main.common;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.MultiCastPreferences;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoPrefs;
import com.valravan.videorecording.screen.recorder.main.videos.live.LiveFeedSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureConfigParser {

	public static void parseFeatureConfig(String featureConfig) {
		if(featureConfig != null) {
			try {
				
				JSONObject jsonObject = new JSONObject(featureConfig);
				
				// optBoolean without a fallback yields false when the key is missing or its value
				// is neither a boolean nor a "true"/"false" string, so an absent key switches the
				// setting off instead of keeping the old value.
				boolean enable = jsonObject.optBoolean("YouTubeLiveEnabled");
				Logger.info("fse", "YouTubeLiveEnabled:" + enable);
				AppPrefs.setYoutubeLiveEnabled(enable);

				enable = jsonObject.optBoolean("RecomRecedEnabled");
				Logger.info("fse", "RecomRecedEnabled:" + enable);
				ExtraInfoPrefs.setRecomRecedEnabled(enable);

				enable = jsonObject.optBoolean("RateEnabled");
				Logger.info("fse", "RateEnabled:" + enable);
				AppPrefs.setRecordEnabled(enable);

				enable = jsonObject.optBoolean("TwitchLiveEnabled");
				Logger.info("fse", "TwitchLiveEnabled:" + enable);
				AppPrefs.setRecordEnabledAlt(enable);

				enable = jsonObject.optBoolean("YouTubeTagEnable");
				Logger.info("fse", "YouTubeTagEnable:" + enable);
				LiveSettings.getInstance().setLiveTimeoutEnabled(enable);

				enable = jsonObject.optBoolean("LiveCommentEnable");
				Logger.info("fse", "LiveCommentEnable:" + enable);
				LiveSettings.getInstance().setLiveCheckEnabled(enable);

				enable = jsonObject.optBoolean("LiveCheckSubscribeNumber");
				Logger.info("fse", "LiveCheckSubscribeNumber:" + enable);
				LiveSettings.getInstance().setVideoSendEnabled(enable);

				enable = jsonObject.optBoolean("LiveVideoFeedEnable");
				Logger.info("fse", "LiveVideoFeedEnable:" + enable);
				LiveFeedSettings.setLiveEnabled(enable);

				// This one is forced to true and reads no key from the config.
				Logger.info("fse", "RecomYoutubeEndEnabled:" + true);
				ExtraInfoPrefs.setRecomYoutubeEndEnabled(true);

				// These last two keys fall back to true, so unlike the earlier ones an absent key
				// leaves the setting on.
				enable = jsonObject.optBoolean("MulticaseFacebookEnabled", true);
				Logger.info("fse", "MulticaseFacebookEnabled:" + enable);
				MultiCastPreferences.getInstance().setShowFloatingMenu(enable);

				enable = jsonObject.optBoolean("MessageRobotEntranceShow", true);
				Logger.info("fse", "MessageRobotEntranceShow:" + enable);
				LiveToolsPrefs.setSreEnabled(enable);
			} catch (JSONException e) {
				// Only the JSONObject constructor can land here, because optBoolean returns a
				// fallback instead of throwing.
				Logger.info("fse", "get YouTubeLiveEnabled from data pipe failed:");
			}
			
		}
	}

}
