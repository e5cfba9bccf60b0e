/*
 * Converts lists of watermark items to and from a JSON array string. Each element's "type" field
 * selects a serializer from a static map. Each serializer reads and writes the shared id, size and
 * center fields, then adds its own: text, size and colour for text items, or a path for image
 * items. Parsing failures end up as an empty list. Encoding failures return whatever elements were
 * encoded before the error.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.watermark;

import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.ImageItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.TextItemInfo;
import com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items.WatermarkItem;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WatermarkItemJson {

    /**
     * Keyed by the value each item writes as "type". A type with no entry here returns a null
     * serializer.
     */
    private static final HashMap<String, ItemSerializer> serializers = new HashMap<String, ItemSerializer>();

    static {
        serializers.put("TextItemInfo", new TextItemSerializer());
        serializers.put("ImageItemInfo", new ImageItemSerializer());
    }


    /**
     * Any JSONException from a missing field, a wrong type or malformed text discards the items
     * read so far and returns an empty list, never null.
     */
    public static List<WatermarkItem> parseItems(String json) {
        List<WatermarkItem> items = null;
        try {
            JSONArray array = new JSONArray(json);
            items = new ArrayList<WatermarkItem>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject elem = array.getJSONObject(i);
                String type = elem.getString("type");
                ItemSerializer serializer = serializers.get(type);
                // fromJson rethrows the checked JSONException unwrapped, so it still reaches the
                // catch below.
                WatermarkItem item = serializer.fromJson(elem);
                items.add(item);
            }
        } catch (JSONException e) {
            Logger.fail("json error", e);
            items = new ArrayList<WatermarkItem>();
        }
        return items;
    }


    public static String encodeItems(List<WatermarkItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (WatermarkItem item : items) {
                String type = item.getType();
                ItemSerializer serializer = serializers.get(type);
                JSONObject object = serializer.toJson(item);
                array.put(object);
            }
        } catch (JSONException e) {
            Logger.fail("json error", e);
        }
        // On a JSONException the string holds only the items encoded before the failure.
        return array.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased at run time,
        // so the original Throwable is thrown unchanged. Returning RuntimeException lets callers
        // write "throw sneakyThrow(...)" so the compiler sees the branch end.
        throw (T) thrown;
    }


    static abstract class ItemSerializer<T extends WatermarkItem> {
        /**
         * Each of these keys must be present; getInt and getDouble throw JSONException when a key
         * is absent or not numeric.
         */
        void readCommonFields(WatermarkItem item, JSONObject object) throws JSONException {
            item.id = object.getInt("id");

            item.width = (float) object.getDouble("width");
            item.height = (float) object.getDouble("height");

            item.hCenterX = (float) object.getDouble("hCenterX");
            item.hCenterY = (float) object.getDouble("hCenterY");

            item.vCenterX = (float) object.getDouble("vCenterX");
            item.vCenterY = (float) object.getDouble("vCenterY");
        }

        JSONObject toJson(T item) throws JSONException {
            JSONObject object = new JSONObject();

            object.put("id", item.id);
            // The "type" written here is what parseItems uses to pick the serializer when reading
            // back.
            object.put("type", item.getType());

            object.put("width", item.width);
            object.put("height", item.height);

            object.put("hCenterX", item.hCenterX);
            object.put("hCenterY", item.hCenterY);

            object.put("vCenterX", item.vCenterX);
            object.put("vCenterY", item.vCenterY);
            return object;
        }

        /**
         * Declared without a checked exception, so implementations wrap parsing and rethrow
         * through sneakyThrow.
         */
        abstract T fromJson(JSONObject elem);
    }

    static class TextItemSerializer extends ItemSerializer<TextItemInfo> {

        @Override
        public TextItemInfo fromJson(JSONObject elem) {
            try {
                return parseTextItem(elem);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public TextItemInfo parseTextItem(JSONObject object) throws JSONException {
            TextItemInfo item = new TextItemInfo();
            readCommonFields(item, object);
            // The text is stored under "content" and the size under "textSize". toJson below
            // writes the same keys, so a round trip keeps these fields.
            item.text = object.getString("content");
            float fontSize = (float) object.getDouble("textSize");
            item.size = fontSize;

            int color = object.getInt("textColor");
            item.color = color;
            return item;
        }

        @Override
        JSONObject toJson(TextItemInfo item) throws JSONException {
            JSONObject object = super.toJson(item);
            object.put("content", item.text);
            object.put("textSize", item.size);
            object.put("textColor", item.color);
            return object;
        }
    }

    static class ImageItemSerializer extends ItemSerializer<ImageItemInfo> {

        @Override
        public ImageItemInfo fromJson(JSONObject elem) {
            try {
                return parseImageItem(elem);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public ImageItemInfo parseImageItem(JSONObject object) throws JSONException {
            ImageItemInfo item = new ImageItemInfo();
            readCommonFields(item, object);
            // "path" is required; an item without it makes the whole list parse to empty.
            item.path = object.getString("path");
            return item;
        }

        @Override
        JSONObject toJson(ImageItemInfo item) throws JSONException {
            JSONObject object = super.toJson(item);
            object.put("path", item.path);
            return object;
        }
    }
}
