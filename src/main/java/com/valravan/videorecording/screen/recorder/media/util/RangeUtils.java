/*
 * Tests positions against Pair ranges whose start and end are both inclusive, where a null range
 * means no limit: it contains every position, overlaps any range and starts at 0, yet isInvalid
 * reports it as invalid.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.util.Pair;

public class RangeUtils {

    public static boolean isAfterEnd(long checkPos, Pair<Long, Long> range){
        // Only the end is checked, and a null range gives false; position 10 against range (0,5)
        // gives true.
        if (range != null && checkPos > range.second){
            return true;
        }
        return false;
    }

    public static boolean isInRange(long checkPos, Pair<Long, Long> range) {
        if (range == null) {
            return true;
        }
        if (checkPos < range.first || checkPos > range.second) {
            return false;
        }
        return true;
    }

    public static boolean overlaps(Pair<Long, Long> range1,
                                   Pair<Long, Long> range2) {
        if (range1 == null || range2 == null) {
            return true;
        }
        // Matches when range1 starts inside range2, ends inside it, or encloses it; for example,
        // (5,10) against (8,20) matches by its end.
        if ((range1.first >= range2.first && range1.first <= range2.second) ||
                (range1.second >= range2.first && range1.second <= range2.second) ||
                (range1.first <= range2.first && range1.second >= range2.second)) {
            return true;
        }
        return false;
    }

    public static long getStart(Pair<Long, Long> range){
        return range != null ? range.first : 0;
    }

    public static boolean isInvalid(Pair<Long, Long> range) {
        if (range == null) {
            return true;
        }
        // A negative bound, or an end that is not after the start, makes a range invalid.
        if (range.first < 0 || range.second < 0 || range.second - range.first <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isBetween(long pos,
                                        long start, long end) {
        return pos >= start && pos <= end;
    }

}
