/*
 * Holds text and how to render it: typeface, colour, size, optional shadow with radius, and an
 * autoRatio flag; toString omits the typeface.
 */
package com.valravan.videorecording.screen.recorder.media.timeline.item.source;

import android.graphics.Typeface;

public class TextStyle {
    public String text;
    public Typeface typeface;
    public int color;
    public boolean shadow;
    public float shadowRadius;
    public float textSize;
    public boolean autoRatio;

    @Override
    public String toString() {
        return "Text(" + text + " size:" + textSize + " color:" + color + " hasShadow:" + shadow + " shadowRadius:" + shadowRadius + " ratio:" + autoRatio + ")";
    }
}
