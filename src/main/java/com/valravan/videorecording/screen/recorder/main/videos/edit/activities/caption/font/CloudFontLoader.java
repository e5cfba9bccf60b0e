/*
 * Parses the cloud font list from JSON stored in DataPipeManager under key 7 and returns one
 * CloudFontInfo per usable entry. It returns null when the data is empty, the root is not valid
 * JSON, or the "font" array is missing. An entry that lacks name, url or a numeric textSize is
 * skipped. An array element that is not an object stops the loop, and the fonts read before it are
 * still returned.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the definition of cloud fonts.
 */
public class CloudFontLoader {
    /**
     * Plain holder for one cloud font: its name, its download url, and the text size read from the
     * JSON.
     */
    public static class CloudFontInfo {
        public String name;
        public String url;
        public float textSize;

        @Override
        public String toString() {
            return "CloudFontInfo{" +
                    " name=" + name +
                    ", url=" + url +
                    ", textSize=" + textSize +
                    "}";
        }
    }

    // Try to load cloud fonts
    public static ArrayList<CloudFontInfo> loadCloudFonts(Context context) {
        // Everything below depends on this raw JSON string, shaped like
        // {"font":[{"name":...,"url":...,"textSize":...}]}.
        String content = DataPipeManager.getInstance().getPipeData(7);
        Logger.info("CloudFont", content);
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject root;
        JSONArray fonts;
        try {
            root = new JSONObject(content);
            // getJSONArray throws when "font" is absent or is not an array, so the catch below
            // returns null rather than an empty list.
            fonts = root.getJSONArray("font");

            if (fonts == null) {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }

        ArrayList<CloudFontInfo> fontList = new ArrayList<>();
        // The outer try only catches getJSONObject failing on a non-object element; that ends the
        // loop early but keeps the fonts already added.
        try {
            for (int i = 0; i < fonts.length(); i++) {
                JSONObject font = fonts.getJSONObject(i);
                // Field errors are caught per entry, so one incomplete font does not drop the
                // others.
                try {
                    String name = font.getString("name");
                    String url = font.getString("url");
                    // getDouble accepts any JSON number, so 14 and 14.5 both work; the value is
                    // narrowed to float for the info object.
                    float textSize = (float)font.getDouble("textSize");
                    CloudFontInfo info = new CloudFontInfo();
                    info.name = name;
                    info.url = url;
                    info.textSize = textSize;
                    fontList.add(info);
                } catch (JSONException ignored) {
                    // skip fonts with incomplete fields
                }
            }
        } catch (JSONException ignored) {
            // keep the fonts parsed so far
        }
        // Can be empty but not null once the array has been found.
        return fontList;
    }
}
