/*
 * A media bucket whose items can be reordered in place by DescendingSizeComparator.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.model;

import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.DescendingSizeComparator;

import java.util.Collections;

public class SortedMediaBucket<T> extends MediaBucket {

    public void addItem(T item) {
        items.add(item);
    }

    public void sortItems() {
        // Sorts the inherited list itself, so getItems reflects the new order.
        Collections.sort(items, new DescendingSizeComparator());
    }

}
