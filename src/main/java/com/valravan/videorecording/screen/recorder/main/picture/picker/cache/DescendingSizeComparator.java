/*
 * Orders prioritized entries by ascending priority, so sorting priorities 5, 1, 3 gives 1, 3, 5;
 * compare delegates to the priority method.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.Prioritized;

import java.util.Comparator;

public class DescendingSizeComparator implements Comparator<Prioritized> {

    @Override
    public int compare(Prioritized lhs, Prioritized rhs) {
        return compareByPriority(lhs, rhs);
    }

    public int compareByPriority(Prioritized lhs, Prioritized rhs) {
        // Explicit comparisons instead of subtraction keep the sign right even for priorities far
        // apart.
        if (lhs.getPriority() > rhs.getPriority()) {
            return 1;
        } else if (lhs.getPriority() == rhs.getPriority()) {
            return 0;
        } else {
            return -1;
        }
    }
}
