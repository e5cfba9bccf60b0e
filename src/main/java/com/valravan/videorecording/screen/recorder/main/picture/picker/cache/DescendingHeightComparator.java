/*
 * Orders media items by timestamp from largest to smallest, so a sort puts the newest-stamped item
 * first, and compare simply delegates to the timestamp method.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.Comparator;

public class DescendingHeightComparator implements Comparator<MediaItem> {
    @Override
    public int compare(MediaItem lhs, MediaItem rhs) {
        return compareByTimestamp(lhs, rhs);
    }

    public int compareByTimestamp(MediaItem lhs, MediaItem rhs) {
        // An older lhs returns 1, so items stamped 100 and 200 sort as 200, then 100.
        if (lhs.getTimestamp() < rhs.getTimestamp()) {
            return 1;
        } else if (lhs.getTimestamp() == rhs.getTimestamp()) {
            return 0;
        } else {
            return -1;
        }
    }
}
