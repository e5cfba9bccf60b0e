/*
 * Holds back changes in an integer stream: a value becomes the returned stable value only after it
 * arrives threshold times in a row, and until then the previous stable value, initially 0, is
 * returned.
 */
package com.valravan.videorecording.screen.recorder.utils;

public class Debouncer {
    private int threshold;
    private int lastValue;
    private int repeatCount;
    private int stableValue;

    public Debouncer(int threshold) {
        this.threshold = threshold;
    }

    public int debounce(int newValue) {
        if (newValue != lastValue) {
            repeatCount = 1;
            lastValue = newValue;
        } else {
            repeatCount++;
        }
        if (repeatCount >= threshold) {
            stableValue = newValue;
            // Resetting the count makes a held value re-confirm every threshold calls; with
            // threshold 3, inputs 5, 5, 5 return 0, 0, 5.
            repeatCount = 0;
        }
        return stableValue;
    }
}
