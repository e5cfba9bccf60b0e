/*
 * Keeps timeline items sorted by start time and reports which are active at a given time,
 * discarding items whose range has ended. The constructor writes each item's input position into
 * its order field, which mutates the caller's objects. It then sorts a private copy by start.
 * takeAt scans from the front and returns the active items re-sorted by that original order.
 * Because ended items are removed for good, queries are meant to come with non-decreasing times;
 * querying an earlier time afterwards will not see them.
 */
package com.valravan.videorecording.screen.recorder.media.timeline;

import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.timeline.item.TimelineItem;
import com.valravan.videorecording.screen.recorder.media.util.RangeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimelineIndex {
    private final List<TimelineItem> items;
    private Comparator<TimelineItem> indexComparator;

    /**
     * A null or empty list leaves items null, so takeAt returns null and overlaps returns false.
     */
    public TimelineIndex(final List<TimelineItem> list) {
        if (list == null || list.isEmpty()) {
            items = null;
        } else {
            items = new ArrayList<>(list.size());
            items.addAll(list);

            //old index
            for (int i = 0; i < list.size(); i++) {
                list.get(i).order = i;
            }

            //sorted item by start time
            Collections.sort(items, new Comparator<TimelineItem>() {
                @Override
                public int compare(TimelineItem decorationData, TimelineItem decorationData2) {
                    if (RangeUtils.getStart(decorationData.range) > RangeUtils.getStart(decorationData2.range)) {
                        return 1;
                    }
                    if (RangeUtils.getStart(decorationData.range) < RangeUtils.getStart(decorationData2.range)) {
                        return -1;
                    }
                    return 0;
                }
            });

            // Restores input order among simultaneously active items, so later entries are drawn
            // over earlier ones.
            indexComparator = new Comparator<TimelineItem>() {
                @Override
                public int compare(TimelineItem decorationData, TimelineItem decorationData2) {
                    if (decorationData.order - decorationData2.order > 0) {
                        return 1;
                    }
                    if (decorationData.order - decorationData2.order < 0) {
                        return -1;
                    }
                    return 0;
                }
            };
        }
    }

    /**
     * Suppose the first item has ended, the second covers atTimeUs and the third has not started.
     * Then the first is removed, the second is returned, and the scan stops at the third. Stopping
     * at the first not-yet-started item relies on the start-time sort.
     */
    public List<TimelineItem> takeAt(final long atTimeUs) {
        if (items == null) {
            return null;
        }
        final List<TimelineItem> currentItems = new ArrayList<>();
        final List<TimelineItem> tailItems = new ArrayList<>();
        for (final TimelineItem item : items) {
            if (RangeUtils.isAfterEnd(atTimeUs, item.range)) {
                tailItems.add(item);
            } else if (RangeUtils.isInRange(atTimeUs, item.range)) {
                currentItems.add(item);
            } else {
                break;
            }
        }
        items.removeAll(tailItems);
        if (currentItems.size() > 1) {
            Collections.sort(currentItems, indexComparator);
        }
        // With no active items it returns null, not an empty list.
        if (currentItems.size() <= 0) {
            return null;
        }
        return currentItems;
    }

    /**
     * Only items still held are checked, so ranges consumed by takeAt never count as overlapping.
     */
    public boolean overlaps(final Pair<Long, Long> rangeUs) {
        if (items == null) {
            return false;
        }
        for (TimelineItem item : items) {
            if (RangeUtils.overlaps(rangeUs, item.range)) {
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
