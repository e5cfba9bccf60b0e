/*
 * A text watermark item holding its text, color and size. The adapter shows only the text.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items;

public class TextItemInfo extends WatermarkItem {

    public String text;
    public int color;
    public float size;

    @Override
    public String getType() {
        return "TextItemInfo";
    }

}
