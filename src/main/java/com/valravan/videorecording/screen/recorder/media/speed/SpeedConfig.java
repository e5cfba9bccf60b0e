/*
 * Pairs a playback speed with a time range whose first and second values bound it. toString prints
 * a null range as null.
 */
package com.valravan.videorecording.screen.recorder.media.speed;

import android.util.Pair;

public class SpeedConfig {
    public Pair<Long, Long> range;
    public float speed;

    public SpeedConfig(Pair<Long, Long> range, float speed) {
        this.range = range;
        this.speed = speed;
    }

    @Override
    public String toString() {
        return "SpeedConfig rangeUs:<"+ (range == null ? null : range.first+"~"+range.second)+"> speed:" + speed;
    }
}
