package com.valravan.videorecording.screen.recorder.media.mp4repair.util;

import android.util.SparseArray;

/**
 * Per-track chunk table keyed by chunk number; adding a number that is already present replaces
 * its entry. Starts disabled.
 */
public class TrackTable {

    SparseArray<ChunkEntry> chunks;
    private boolean enabled;

    public TrackTable() {
        chunks = new SparseArray<ChunkEntry>();
        enabled = false;
    }

    /**
     * Returns this so calls can be chained.
     */
    public TrackTable addChunk(int chunkNumber, long offset, int headerSize, long payloadSize){
        chunks.put(chunkNumber, new ChunkEntry(offset, headerSize, payloadSize));
        return this;
    }

    /**
     * Returns null for a chunk number that was never added.
     */
    public ChunkEntry getChunk(int chunkNumber){
        return chunks.get(chunkNumber);
    }

    public TrackTable setEnabled(boolean enabled){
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
