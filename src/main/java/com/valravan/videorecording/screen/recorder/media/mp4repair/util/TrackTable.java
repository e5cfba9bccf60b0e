package com.valravan.videorecording.screen.recorder.media.mp4repair.util;

import android.util.SparseArray;

/**
 * Table of a file's top-level boxes keyed by box type; adding a type that is already present
 * replaces its entry. Starts with mdat32Bit false.
 */
public class TrackTable {

    SparseArray<ChunkEntry> boxes;
    private boolean mdat32Bit;

    public TrackTable() {
        boxes = new SparseArray<ChunkEntry>();
        mdat32Bit = false;
    }

    /**
     * Returns this so calls can be chained.
     */
    public TrackTable addBox(int boxType, long offset, int headerSize, long payloadSize){
        boxes.put(boxType, new ChunkEntry(offset, headerSize, payloadSize));
        return this;
    }

    /**
     * Returns null for a box type that was never added.
     */
    public ChunkEntry getBox(int boxType){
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
    public class ChunkEntry{
        public long offset, payloadSize;
        public int headerSize;

        ChunkEntry(long offset, int headerSize, long payloadSize) {
            this.offset = offset;
            this.headerSize = headerSize;
            this.payloadSize = payloadSize;
        }
    }
}
