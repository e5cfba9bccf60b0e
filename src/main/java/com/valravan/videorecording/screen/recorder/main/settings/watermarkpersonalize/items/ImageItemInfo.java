/*
 * An image watermark item, whose path is used for the thumbnail and the displayed file name.
 */
package com.valravan.videorecording.screen.recorder.main.settings.watermarkpersonalize.items;

public class ImageItemInfo extends WatermarkItem {


    public String path;

    @Override
    public String getType() {
        return "ImageItemInfo";
    }

}
