package com.valravan.videorecording.screen.recorder.media.mp4repair.util;

import android.util.SparseArray;

/**
 * Table of a file's top-level boxes keyed by box type; adding a type that is already present
 * replaces its entry. Starts disabled.
 */
public class BoxTable {

    SparseArray<BoxEntry> boxes;
    private boolean enabled;

    public BoxTable() {
        boxes = new SparseArray<BoxEntry>();
        enabled = false;
    }

    /**
     * Returns this so calls can be chained.
     */
    public BoxTable addBox(int boxType, long offset, int headerSize, long payloadSize){
        boxes.put(boxType, new BoxEntry(offset, headerSize, payloadSize));
        return this;
    }

    /**
     * Returns null for a box type that was never added.
     */
    public BoxEntry getBox(int boxType){
        return boxes.get(boxType);
    }

    public BoxTable setEnabled(boolean enabled){
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Inner (non-static) class, so every entry holds a reference to its table; fields are public
     * and mutable.
     */
    public class BoxEntry{
        public long offset, payloadSize;
        public int headerSize;

        BoxEntry(long offset, int headerSize, long payloadSize) {
            this.offset = offset;
            this.headerSize = headerSize;
            this.payloadSize = payloadSize;
        }
    }
}
