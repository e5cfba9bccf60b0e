/*
 * Converts live-stream targets to and from JSON strings. A single target is tagged by an integer
 * which: 1 for a privacy string, 2 for a FacebookNamedAudience carrying a page token, 4 for a
 * FacebookAccount; targetToJson and jsonToTarget must agree on these codes and on the key names.
 * Group lists are written as a JSON array and rebuilt as SubTarget entries with type 4. Every
 * decoder swallows JSONException and returns null or whatever was parsed so far, so callers must
 * handle missing results.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.SubTarget;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookJsonUtils {

    // Serializes a privacy String, a FacebookNamedAudience or a FacebookAccount into a target object
    public static JSONObject targetToJson(Object target) {

        if (target == null) {
            Logger.info("fbtutil","target == null");
            return null;
        }

        // Fields not used by the chosen kind stay empty strings, so a privacy target is written
        // with empty id, avatar and token.
        String name = "", id = "", avatarUrl = "", pageToken = "";
        int which;
        if (target instanceof String) {
            which = 1;
            String privacy = (String) target;
            name = privacy;
            Logger.info("fbtutil","privacy == " + privacy);
        } else if (target instanceof FacebookNamedAudience) {
            which = 2;
            FacebookNamedAudience page = (FacebookNamedAudience) target;
            id = page.id;
            name = page.name;
            avatarUrl = page.avatarUrl;
            pageToken = page.accessToken;
            // A page without id, name or token could not be restored by jsonToTarget, so it is
            // rejected here instead of being written half-filled.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || TextUtils.isEmpty(pageToken)) {
                return null;
            }
            Logger.info("fbtutil","page info == " + page.toString());
        } else if (target instanceof FacebookAccount) {
            which = 4;
            FacebookAccount group = (FacebookAccount) target;
            id = group.id;
            name = group.name;
            avatarUrl = group.avatarUrl;
            // Groups need only id and name; their pagetoken stays an empty string.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
                return null;
            }
            Logger.info("fbtutil","group info == " + group.toString());
        } else {
            Logger.info("fbtutil","unknown target");
            return null;
        }

        // If a put throws, the exception is swallowed and the partly filled object is still
        // returned.
        JSONObject obj = new JSONObject();
        try {
            obj.put("which", which);
            obj.put("id", id);
            obj.put("name", name);
            obj.put("avatarurl", avatarUrl);
            obj.put("pagetoken", pageToken);
            Logger.info("fbtutil","target obj which = " + which + " id = " + id + " name = " + name);
        } catch (JSONException ignore) { }

        return obj;
    }

    // Returns a privacy String, a FacebookNamedAudience or a FacebookAccount
    public static Object jsonToTarget(String json) {
        if (TextUtils.isEmpty(json)) {
            Logger.info("fbtutil","json string is null");
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);

            // optInt yields 0 when which is absent or not a number, which matches no branch and
            // ends in null; missing string fields become empty strings.
            int which = obj.optInt("which");
            String id = obj.optString("id");
            String name = obj.optString("name");
            String avatar = obj.optString("avatarurl");
            String token = obj.optString("pagetoken");
            Logger.info("fbtutil","which = " + which + " id = " + id + " name = "
                    + name + "  avatar = " + avatar);
            if (which == 1) {
                if (!TextUtils.isEmpty(name)) {
                    return name; // notice, return a String object directly
                }
            } else if (which == 2) {
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(token)) {
                    FacebookNamedAudience item = new FacebookNamedAudience();
                    item.id = id;
                    item.name = name;
                    item.avatarUrl = avatar;
                    item.accessToken = token;
                    // graphPath is not stored in the JSON, so it is rebuilt from the id, the same
                    // way parsePageList fills it.
                    item.graphPath = id;
                    return item;
                }
            } else if (which == 4) {
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                    FacebookAccount item = new FacebookAccount();
                    item.id = id;
                    item.name = name;
                    item.avatarUrl = avatar;
                    return item;
                }
            }

        } catch (JSONException ignore) { }

        // Reached when which is unknown, a required field is empty, or the string is not valid
        // JSON.
        return null;

    }

    // e.g. [{"id":"222","name":"222","avatarurl":"111"},{"id":"333","name":"333","avatarurl":"444"}]
    public static String groupsToJson(List<SubTarget> targets) {
        // A null list gives null, while an empty list or one with no usable groups gives "[]".
        if (targets == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (SubTarget target : targets) {
            // Only entries whose data is a FacebookAccount with both id and name are written;
            // other entries are dropped without logging.
            if (target == null || !(target.data instanceof FacebookAccount)) {
                continue;
            }
            FacebookAccount group = (FacebookAccount) target.data;
            if (!TextUtils.isEmpty(group.id) && !TextUtils.isEmpty(group.name)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("id", group.id);
                    obj.put("name", group.name);
                    obj.put("avatarurl", group.avatarUrl);
                    array.put(obj);
                } catch (JSONException ignore) { }
            }
        }
        Logger.info("fbtutil","groups = " + array.toString());
        return array.toString();
    }

    public static List<SubTarget> jsonToGroups(String json) {
        // Empty or null input gives null rather than an empty list, so callers must check for
        // null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        List<SubTarget> result = new ArrayList<>();
        try {
            // Malformed text throws here, before any entry is added, so it yields an empty list
            // rather than null.
            JSONArray array = new JSONArray(json);
            final int length = array.length();
            for (int i = 0; i < length; ++i) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String id = obj.optString("id");
                String name = obj.optString("name");
                String avatarUrl = obj.optString("avatarurl");
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                    FacebookAccount item = new FacebookAccount(id, name, avatarUrl);
                    // Type 4 matches the group code that targetToJson writes for a
                    // FacebookAccount.
                    SubTarget subTarget = new SubTarget(name, 4, item);
                    result.add(subTarget);
                }
            }
        } catch (JSONException ignore) { }

        return result;
    }

    // Default json is { "which" : 1, "id" : "", "name" : "EVERYONE", "avatarurl" : "", "pagetoken" : ""}
    public static String defaultTargetJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("which", 1);
            json.put("id", "");
            json.put("name", "EVERYONE");
            json.put("avatarurl", "");
            json.put("pagetoken", "");
        } catch (JSONException ignore) { }

        return json.toString();
    }

}
