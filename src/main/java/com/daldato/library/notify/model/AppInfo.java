/*
 * Model of one pushed notify item, built by fromJson from the server's JSON object. Every nested
 * object starts non-null except Display.button and Share.urls. Those stay null unless the JSON has
 * a "button" object or a "share" array.
 */
package com.daldato.library.notify.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A pushed notify item: its id, the action its button runs, its image, and how it is shown.
 */
public class AppInfo {

    public String id;
    public String title;
    public String text;
    public String action;
    public Image image = new Image();
    public Display display = new Display();

    public static class Image {
        /**
         * Written by fromJson; code outside the package reads it through getUrl.
         */
        String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Display {
        public String type;
        /** How long a splash shows the item, in milliseconds. */
        public int duration;
        /** Null when the item has no button. */
        public Button button;
        public Share share = new Share();
    }

    public static class Button {
        public String text;
        public int textColor;
    }

    public static class Share {
        public List<String> urls;
    }

    /**
     * Reads an item as the notify server sends it; absent fields keep their defaults.
     */
    public static AppInfo fromJson(JSONObject json) {
        AppInfo item = new AppInfo();
        item.id = json.optString("id", null);
        item.title = json.optString("title", null);
        item.text = json.optString("text", null);
        item.action = json.optString("action", null);
        item.image.url = json.optString("image", null);
        // Without a display object, type stays null, duration 0, button null and share.urls null.
        JSONObject display = json.optJSONObject("display");
        if (display != null) {
            item.display.type = display.optString("type", null);
            // optInt gives 0 when duration is missing or not a number.
            item.display.duration = display.optInt("duration");
            JSONObject button = display.optJSONObject("button");
            if (button != null) {
                item.display.button = new Button();
                item.display.button.text = button.optString("text", null);
                // The colour is hex text parsed as a long and then cut to int, because an 8-digit
                // ARGB value such as the default "ff000000" is too large for Integer.parseInt. The
                // cut keeps the bits, giving a negative int. Non-hex text throws
                // NumberFormatException out of fromJson.
                item.display.button.textColor = (int) Long.parseLong(button.optString("textColor", "ff000000"), 16);
            }
            JSONArray urls = display.optJSONArray("share");
            if (urls != null) {
                item.display.share.urls = new ArrayList<String>();
                for (int i = 0; i < urls.length(); i++) {
                    // Each array entry is stored in its text form, so non-string entries are kept
                    // as strings.
                    item.display.share.urls.add(urls.optString(i));
                }
            }
        }
        return item;
    }
}
