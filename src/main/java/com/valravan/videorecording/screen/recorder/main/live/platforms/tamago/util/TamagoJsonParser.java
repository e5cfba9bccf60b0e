/*
 * Converts Tamago server JSON into model objects, and a category back into JSON. Every parse
 * method returns null for empty input or a JSONException instead of throwing. Fields read with
 * getX are required, so a missing one turns the whole result into null, while fields read with
 * optX fall back to defaults.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoCategory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TamagoJsonParser {

    /**
     * Only access_token is required; a missing access_token makes this return null. The other
     * fields fall back to "" or 0.
     */
    public static TamagoLiveSession parseToken(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            String accessToken = jsonObject.getString("access_token");
            long expiresIn = jsonObject.optLong("expires_in");
            String refreshToken = jsonObject.optString("refresh_token");
            long issuedAt = jsonObject.optLong("issued_at");

            return new TamagoLiveSession(accessToken, expiresIn, refreshToken, issuedAt);
        }catch (JSONException e){
            return null;
        }
    }
    /**
     * Returns null when stream_url is missing, so callers cannot tell a missing key from
     * unparsable content.
     */
    public static String parseStreamUrl(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            return jsonObject.getString("stream_url");
        } catch (JSONException e) {
            return null;
        }
    }
    /**
     * Only null is checked here, but an empty string still ends as null because the JSONObject
     * constructor throws on it. All four fields are required.
     */
    public static TamagoUserInfo parseUser(String content) {
        if (content == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            String userId = jsonObject.getString("uid");
            String displayName = jsonObject.getString("username");
            String avatarUrl = jsonObject.getString("avatar");
            String roomUrl = jsonObject.getString("room_url");

            return new TamagoUserInfo(userId, displayName, avatarUrl, roomUrl);
        }catch (JSONException e){
            return null;
        }
    }
    /**
     * The top level must be an array. An element missing gid or name is skipped on its own, but an
     * element that is not an object makes getJSONObject throw, and then the whole list is null.
     * For example, [{"gid":3,"name":"A"},{"name":"B"}] gives one category, while
     * [{"gid":3,"name":"A"},5] gives null.
     */
    public static List<TamagoCategory> parseGroupList(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONArray jsonArray = new JSONArray(content);
            List<TamagoCategory> categoryBeanList = new ArrayList<>();
            for (int index = 0, length = jsonArray.length(); index < length; index++ ){
                JSONObject object = jsonArray.getJSONObject(index);
                try {
                    int categoryId = object.getInt("gid");
                    String categoryName = object.getString("name");
                    categoryBeanList.add(new TamagoCategory(categoryId, categoryName));
                }catch (JSONException e) {

                }
            }

            return categoryBeanList;
        }catch (JSONException e){
            return null;
        }
    }
    /**
     * Reads the same gid and name keys that groupToJson writes, so that method's output parses
     * back into an equal id and name.
     */
    public static TamagoCategory parseGroup(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            int categoryId = jsonObject.getInt("gid");
            String categoryName = jsonObject.getString("name");

            return new TamagoCategory(categoryId, categoryName);
        }catch (JSONException e){
            return null;
        }
    }
    /**
     * org.json drops a key whose value is null, so a category with a null name is written without
     * name, and parseGroup then returns null for it.
     */
    public static String groupToJson(TamagoCategory categoryBean) {
        if (categoryBean == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gid", categoryBean.categoryId);
            jsonObject.put("name", categoryBean.categoryName);
            return jsonObject.toString();
        }catch (JSONException e){
            return null;
        }
    }

}
