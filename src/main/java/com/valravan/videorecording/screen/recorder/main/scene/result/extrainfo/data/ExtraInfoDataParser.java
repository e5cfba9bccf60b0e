/*
 * Turns the pipe's JSON array text into ExtraInfoData objects, one for each usable array element.
 * A missing required key or a jump target that cannot be resolved drops only that element. Empty,
 * malformed or zero-length input yields null instead of a list.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraInfoDataParser {

	/**
	 * Returns null for empty text, for text that is not a JSON array, or for an empty array. It
	 * returns an empty list when every element is dropped, so callers must check for both.
	 */
	public static List<ExtraInfoData> parseList(String json) {
        if (TextUtils.isEmpty(json)) {
            Logger.info("ExtraInfoDataParser", "数据通道获取数据为空");
            return null;
        }

		JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
		} catch (JSONException e) {
        	return null;
		}

		int len = jsonArray.length();
        if (len <= 0) {
        	return null;
		}

		List<ExtraInfoData> list = new ArrayList<>(len);

		for (int i = 0; i < len; i++) {
        	try {
				JSONObject object = jsonArray.getJSONObject(i);
				ExtraInfoData extraInfoData = new ExtraInfoData();

				// getString and getInt throw when type, name, priority or maxShow is missing or
				// has the wrong kind. The catch below then drops only this element and the loop
				// continues.
				extraInfoData.type = object.getString("type");
				extraInfoData.name = object.getString("name");
				extraInfoData.priority = object.getInt("priority");
				extraInfoData.maxShow = object.getInt("maxShow");
				// optString returns an empty string rather than null for a missing key. The JSON
				// keys imgsrc and forceshow are lowercase, unlike the field names.
				extraInfoData.icon = object.optString("icon");
				extraInfoData.imgSrc = object.optString("imgsrc");
				extraInfoData.forceShow = object.optBoolean("forceshow", false);

				extraInfoData.title = object.optString("title");
				extraInfoData.shortDesc = object.optString("shortDesc");
				extraInfoData.description = object.optString("description");
				extraInfoData.showAdMark = object.optBoolean("showAdMark", false);

				extraInfoData.pkgName = object.optString("pkgName");

				JSONObject actionObject = object.optJSONObject("action");
				// An action object without a jump still yields an Action whose jump is null, and
				// the entry is kept.
				if (actionObject != null) {
					ExtraInfoData.Action action = new ExtraInfoData.Action();

					JSONObject jumpObject = actionObject.optJSONObject("jump");
					if (jumpObject != null) {
						action.jump = CommonIntentFactory.parseActivityAction(jumpObject);
						// Skip entries whose jump target cannot be opened
						if (action.jump == null || !action.jump.canResolve(DuRecorderApplication.getAppContext())) {
							// Skipping here bypasses the add below, so the partly filled object is
							// discarded.
							continue;
						}
					}

					extraInfoData.action = action;
				}

				list.add(extraInfoData);
			} catch (JSONException e) {
			}
        }

		return list;
    }
}
