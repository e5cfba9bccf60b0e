/*
 * Pairs a value with its time range and a consumed flag.
 */
package com.valravan.videorecording.screen.recorder.media.encoding.timeline;

import android.util.Pair;

public class TimedItem<T> {
    public boolean consumed = false;
    public Pair<Long, Long> timeRange;
    public T value;
}
