/*
 * Keeps timed items sorted by range start and returns the item that covers a given time. Items
 * whose ranges are already over are dropped along the way. A null or empty input leaves the list
 * null, so every query then returns null or false.
 */
package com.valravan.videorecording.screen.recorder.media.encoding.timeline;

import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimedItemList {

    private final List<TimedItem> items;

    public TimedItemList(List<TimedItem> timedItems) {
        if (timedItems == null || timedItems.isEmpty()) {
            items = null;
        } else {
            items = new ArrayList<>(timedItems.size());
            items.addAll(timedItems);
            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareItems((TimedItem) lhs, (TimedItem) rhs);
                }

                public int compareItems(TimedItem lhs, TimedItem rhs) {
                    // The long start difference is clamped to -1..1 before the int cast, so a
                    // large gap cannot overflow into the wrong sign.
                    return (int) Math.max(Math.min(RangeUtils.getStart(lhs.timeRange) - RangeUtils.getStart(rhs.timeRange), 1), -1);
                }
            });
        }
    }

    public TimedItem takeAt(long loc) {
        if (items == null) {
            return null;
        }
        TimedItem found = null;
        final List<TimedItem> tiLs = new ArrayList<>();
        // Items that RangeUtils.isAfterEnd reports as past loc are removed after the scan, so
        // later queries skip them. The first item whose range holds loc ends the scan.
        for (TimedItem ti : items) {
            if (RangeUtils.isAfterEnd(loc, ti.timeRange)) {
                tiLs.add(ti);
            } else if (RangeUtils.isInRange(loc, ti.timeRange)) {
                found = ti;
                break;
            }
        }
        items.removeAll(tiLs);
        return found;
    }

    public boolean containsRange(Pair<Long, Long> range) {
        if (items == null) {
            return false;
        }
        for (TimedItem ti : items) {
            if (RangeUtils.overlaps(range, ti.timeRange)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }
}
