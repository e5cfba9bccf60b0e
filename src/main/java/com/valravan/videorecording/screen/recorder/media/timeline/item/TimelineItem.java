/*
 * One timed overlay entry: centre, size, aspect ratio, rotation, visibility, a generic source
 * payload and a time range printed as microseconds. The order field is overwritten by
 * TimelineIndex with the item's input position.
 */
package com.valravan.videorecording.screen.recorder.media.timeline.item;

import android.util.Pair;

public class TimelineItem<T> {
    public float centerX;
    public float centerY;
    public float width;
    public float height;
    public float aspectRatio;
    public boolean visible;
    public float rotation;
    public T src;
    public Pair<Long, Long> range;
    public int order;

    public TimelineItem() {
    }

    @Override
    public String toString() {
        return "width:" + width + "\n"
                + "height:" + height + "\n"
                + "aspectRatio:" + aspectRatio + "\n"
                + "centerX:" + centerX + "\n"
                + "centerY:" + centerY + "\n"
                + "src:" + src + "\n"
                + "rotation:" + rotation + "\n"
                + "rangeUs:" + (range == null ? "null" : range.first + "/" + range.second);
    }
}
