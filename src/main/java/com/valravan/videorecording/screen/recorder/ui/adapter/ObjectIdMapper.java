/*
 * Hands out small ints per object by identity: new objects get the next index, so a, b, a gives 0,
 * 1, 0.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter;

import android.util.SparseArray;

public class ObjectIdMapper {

    private SparseArray<Object> ids = new SparseArray<Object>();

    public int getId(Object obj) {
        int idx = ids.indexOfValue(obj);
        if (idx == -1) {
            idx = ids.size();
            ids.put(idx, obj);
        }
        return idx;
    }

}
