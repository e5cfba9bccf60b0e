/*
 * Turns a JSON document from the data pipe into sorted lists of Template objects for intros or
 * outros. Both loaders read the same pipe entry and differ only in the array key they read and the
 * type code they stamp on each template. parseTemplates walks the template array and reads each
 * horizontal and vertical layout. It hands each elements array to parseElements, which builds
 * TemplateElement objects from parseFrame and parseTextStyle. Lists come back in ascending order,
 * and null signals no usable data.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateParser {


    /**
     * Returns null when the pipe holds no JSON, the "intro" array is missing or empty, or any
     * template lacks a required key; otherwise returns the templates sorted by order, each with
     * type 0.
     */
    public static List<Template> loadIntroTemplates() {
        String json = DataPipeManager.getInstance().getPipeData(11);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return parseTemplates(json, "intro", 0);
    }

    /**
     * Same as loadIntroTemplates but reads the "outro" array and marks each template with type 1.
     */
    public static List<Template> loadOutroTemplates() {
        String json = DataPipeManager.getInstance().getPipeData(11);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return parseTemplates(json, "outro", 1);
    }

    private static List<Template> parseTemplates(String json, String tag, int tempType) {
        try {
            JSONObject object = new JSONObject(json);
            // getJSONArray throws when the key is absent, which lands in the catch below and makes
            // the whole call return null.
            JSONArray templateArr = object.getJSONArray(tag);
            int templateLength = templateArr.length();
            if (templateLength <= 0) {
                return null;
            }

            List<Template> templates = new ArrayList<>(templateLength);
            for (int i = 0; i < templateLength; i++) {
                Template template = new Template();
                // The object variable is reused for the current template from here on; the root is
                // no longer needed.
                object = templateArr.getJSONObject(i);
                // These required getters throw on a missing key, and because the try wraps the
                // whole loop this aborts every template, not just this one.
                String templateName = object.getString("templateName");
                int order = object.getInt("order");

                JSONObject hObj = object.getJSONObject("horizontal");

                String hImageUrl = hObj.getString("imageUrl");
                JSONArray hJsonArray = hObj.getJSONArray("elements");
                List<TemplateElement> hElements = parseElements(hJsonArray);
                // A layout whose elements array is empty yields null and drops only this template.
                if (hElements == null) {
                    continue;
                } else {
                    template.hElements = hElements;
                }

                JSONObject vObj = object.getJSONObject("vertical");
                String vImageUrl = vObj.getString("imageUrl");
                JSONArray vJsonArray = vObj.getJSONArray("elements");

                List<TemplateElement> vElements = parseElements(vJsonArray);
                if (vElements == null) {
                    continue;
                } else {
                    template.vElements = vElements;
                }

                template.hImageUrl = hImageUrl;
                template.vImageUrl = vImageUrl;
                template.templateName = templateName;
                template.order = order;
                template.templateType = tempType;
                templates.add(template);
            }
            // Sorts in place through Template.compareTo, so orders 3, 1, 2 come back as 1, 2, 3.
            // If every template was skipped, the result is an empty list, not null.
            Collections.sort(templates);
            return templates;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static List<TemplateElement> parseElements(JSONArray array) {
        int length = array.length();
        // An empty array returns null so the caller skips the template; an array whose entries are
        // all rejected instead returns an empty list, and that template is kept.
        if (length <= 0) {
            return null;
        }
        List<TemplateElement> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // The try sits inside the loop, so an entry that is not an object is logged and
            // skipped while later entries are still parsed.
            try {
                JSONObject object = array.getJSONObject(i);
                // optString and optInt return an empty string and 0 for missing keys, so name,
                // font and order are optional, unlike frame and text.
                String name = object.optString("name");
                String fontName = object.optString("fontName");
                int order = object.optInt("order");

                TemplateElement element = new TemplateElement();

                element.name = name;
                element.fontName = fontName;
                element.order = order;

                TemplateElement.Frame frame = parseFrame(object);
                // Elements lacking a complete frame or text style are dropped; the helpers log the
                // failure and return null.
                if (frame == null) {
                    continue;
                } else {
                    element.frame = frame;
                }

                TemplateElement.TextStyle textStyle = parseTextStyle(object);
                if (textStyle == null) {
                    continue;
                } else {
                    element.text = textStyle;
                }
                list.add(element);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list);
        return list;
    }

    private static TemplateElement.Frame parseFrame(JSONObject object) {
        try {
            JSONObject jsonObject = object.getJSONObject("frame");
            // JSON numbers are read as double and narrowed to float.
            float width = (float) jsonObject.getDouble("width");
            float top = (float) jsonObject.getDouble("top");
            float left = (float) jsonObject.getDouble("left");

            TemplateElement.Frame frame = new TemplateElement.Frame();
            frame.width = width;
            frame.top = top;
            frame.left = left;
            return frame;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static TemplateElement.TextStyle parseTextStyle(JSONObject object) {
        try {
            JSONObject jsonObject = object.getJSONObject("text");
            int gravity = jsonObject.getInt("gravity");
            float size =  (float) jsonObject.getDouble("size");
            // All four style keys are required; color is kept as the raw string.
            String color = jsonObject.getString("color");
            float lineSpacing = (float) jsonObject.getDouble("lineSpacing");

            TemplateElement.TextStyle textStyle = new TemplateElement.TextStyle();
            textStyle.gravity = gravity;
            textStyle.size = size;
            textStyle.color = color;
            textStyle.lineSpacing = lineSpacing;
            return textStyle;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
