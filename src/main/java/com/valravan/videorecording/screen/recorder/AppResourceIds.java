/*
 * Re-exports the styleable attribute arrays of the app's generated R class in one holder, so
 * widgets can read them through AppResourceIds.Styleable. Each field is assigned only a reference,
 * so it points to the same array object as its R counterpart.
 */
package com.valravan.videorecording.screen.recorder;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Resource ids that the app's widgets read by position: each attribute array lists its
 * attributes in the order of the indices that the widget's code reads (res/values/shell.xml).
 */
public final class AppResourceIds {

    public static final class Styleable {
        public static final int[] FontTextView = R.styleable.FontTextView;
        public static final int[] StrokeTextView = R.styleable.StrokeTextView;
        public static final int[] DuMaxHeightRecyclerView = R.styleable.DuMaxHeightRecyclerView;
        public static final int[] CircleProgressView = R.styleable.CircleProgressView;
        public static final int[] TimePickerView = R.styleable.TimePickerView;
        public static final int[] RangeSeekBar = R.styleable.RangeSeekBar;
        public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;
    }
}
