/*
 * Holds one entry of the videos list as a numeric type and an untyped data object, which the
 * loaders fill with LocalVideoInfo, CloudImageCardItem, CloudVideoCardItem or
 * FeedEntranceCardItem.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

public class CardItem {
    //1-local video, 2-image card, 3-video card, 4-entrance card
    private int type;
    private Object data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
