/*
 * Turns a wheel position into its label: the item count is the size of the inclusive range, and
 * each index is offset by minValue before formatting. The item width and height are only stored,
 * for the wheel's measuring.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.adapter;

import android.content.Context;

/**
 * The numbers from minValue to maxValue for a wheel, each written with a String.format pattern
 * and followed by an optional label.
 */
public class NumericWheelAdapter {
    private final int minValue;
    private final int maxValue;
    private final String format;
    private final String label;
    private int itemWidth;
    private int itemHeight;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, String label) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.label = label;
    }

    public int getItemsCount() {
        // Inclusive at both ends, e.g. 0 to 59 gives 60 items.
        return maxValue - minValue + 1;
    }

    public String getItemText(int index) {
        // For example, index 5 with minValue 1 and format "%02d" gives "06", with the label
        // appended after it.
        String text = String.format(format, minValue + index);
        return label == null ? text : text + label;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getItemHeight() {
        return itemHeight;
    }
}
