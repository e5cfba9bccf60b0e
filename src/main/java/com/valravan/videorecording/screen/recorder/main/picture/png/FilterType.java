/*
 * Lists the PNG row filter types; value is the byte written ahead of each row's samples.
 */
package com.valravan.videorecording.screen.recorder.main.picture.png;

/**
 * The PNG row filter that {@link ImageWriter} puts in front of each row (PNG spec, filter method 0).
 */
public enum FilterType {
    FILTER_NONE(0);

    public final int value;

    FilterType(int value) {
        this.value = value;
    }
}
