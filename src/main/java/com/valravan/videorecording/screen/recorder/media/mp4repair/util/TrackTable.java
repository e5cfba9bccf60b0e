package com.valravan.videorecording.screen.recorder.media.mp4repair.util;

import android.util.SparseArray;

/**
 * Table of a file's top-level boxes keyed by box type; adding a type that is already present
 * replaces its entry. Starts with mdat32Bit false.
 */
public class TrackTable {

    SparseArray<BoxEntry> boxes;
    private boolean mdat32Bit;

    public TrackTable() {
        boxes = new SparseArray<BoxEntry>();
        mdat32Bit = false;
    }

    /**
     * Returns this so calls can be chained.
     */
    public TrackTable addBox(int boxType, long offset, int headerSize, long payloadSize){
        boxes.put(boxType, new BoxEntry(offset, headerSize, payloadSize));
        return this;
    }

    /**
     * Returns null for a box type that was never added.
     */
    public BoxEntry getBox(int boxType){
        return boxes.get(boxType);
    }

    public TrackTable setMdat32Bit(boolean mdat32Bit){
        this.mdat32Bit = mdat32Bit;
        return this;
    }

    public boolean isMdat32Bit() {
        return mdat32Bit;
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
