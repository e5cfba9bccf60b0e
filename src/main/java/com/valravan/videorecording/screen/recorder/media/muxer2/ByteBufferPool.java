/*
 * Recycles heap ByteBuffers wrapped in MediaBuffer objects. get hands out the best-fitting pooled
 * buffer or allocates a new one. Every buffer the pool creates carries the pool's private
 * listener, so releasing that MediaBuffer sends it back into release. The fixed slot array, the
 * pooled count and the pooled byte total are shared by get and release, and both synchronize on
 * the pool.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2;

import android.media.MediaCodec;

import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;
import com.valravan.videorecording.screen.recorder.media.util.OnBufferReleasedListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A pool of ByteBuffers.
 */
public final class ByteBufferPool {

    private final int minCapacity;
    private final int slotCount;
    private MediaBuffer[] slots;
    private int pooledBytes = 0;
    private volatile int pooledCount;

    /**
     * Constructor.
     *
     * @param minCapacity       The min capacity (byte length) of each ByteBuffer
     */
    public ByteBufferPool(int minCapacity) {
        this(minCapacity, 0);
    }

    /**
     * Constructor.
     *
     * @param minCapacity       The min capacity (byte length) of each ByteBuffer
     * @param preAllocated      The pre-allocated ByteBuffer count.
     */
    public ByteBufferPool(int minCapacity, int preAllocated) {
        this.minCapacity = minCapacity;
        // Ten slots beyond the pre-allocated ones leave room for buffers that get allocates and
        // that later come back through release.
        slotCount = preAllocated + 10;
        pooledCount = preAllocated;

        slots = new MediaBuffer[slotCount];

        if (preAllocated > 0) {
            for (int i = 0; i < preAllocated; i++) {
                slots[i] = allocate(minCapacity);
            }
        }
    }

    /**
     * Get an available buffer with capacity >= the given capacity.
     */
    public synchronized MediaBuffer get(int capacity) {
        if (pooledCount > 0) {
            MediaBuffer buffer;
            int bestIndex = -1;
            int capGap = Integer.MAX_VALUE;
            // Best fit: picks the pooled buffer whose capacity exceeds the request by the least.
            // For example, with 4096, 8192 and 16384 pooled, a request of 5000 picks 8192 (gap
            // 3192); smaller buffers are never returned.
            for (int i = 0; i < slotCount; i++) {
                if (slots[i] != null) {
                    int gap = slots[i].buffer.capacity() - capacity;
                    if (gap >= 0 && gap < capGap) {
                        bestIndex = i;
                        capGap = gap;
                    }
                }
            }
            if (bestIndex >= 0) {
                buffer = slots[bestIndex];
                slots[bestIndex] = null;
                pooledCount--;
                pooledBytes -= buffer.buffer.capacity();
                return buffer;
            }
        }

        // Nothing fits, so a new buffer no smaller than minCapacity is made; it joins the pool
        // only when it is released.
        capacity = capacity > minCapacity ? capacity : minCapacity;
        return allocate(capacity);
    }

    private MediaBuffer allocate(int capacity) {
        return new MediaBuffer(releaser, ByteBuffer.allocate(capacity), new MediaCodec.BufferInfo());
    }

    private synchronized void release(MediaBuffer buffer) {
        trim();
        ((Buffer) buffer.buffer).clear();

        int emptyIndex = -1;
        int leastCapIndex = -1;
        int leastCap = Integer.MAX_VALUE;
        // Takes the first empty slot; only when every slot is filled does it fall back to the slot
        // holding the smallest buffer.
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] == null) {
                emptyIndex = i;
                // An empty slot holds no bytes to be replaced.
                leastCap = 0;
                pooledCount++;
                break;
            }
            if (slots[i].buffer.capacity() < leastCap) {
                leastCap = slots[i].buffer.capacity();
                leastCapIndex = i;
            }
        }

        int capacity = buffer.buffer.capacity();
        int targetIndex = emptyIndex >= 0 ? emptyIndex : leastCapIndex;
        // The incoming buffer is kept only if it is larger than what it replaces: with all slots
        // full and the smallest at 4096, a released 8192 buffer takes that slot and pooledBytes
        // grows by 4096, while a released 2048 buffer is dropped.
        if (targetIndex >= 0 && leastCap < capacity) {
            slots[targetIndex] = buffer;
            pooledBytes += capacity - leastCap;
        }
    }

    /**
     * Drops all pooled buffers once they hold more than 10 MB.
     */
    private void trim() {
        if (pooledBytes > 10 * 1024 * 1024) {
            for (int i = 0; i < slotCount; i++) {
                slots[i] = null;
            }
            pooledBytes = 0;
            pooledCount = 0;
            System.gc();
        }
    }

    /**
     * Passed to every MediaBuffer this pool allocates; passToMuxer is ignored and the buffer
     * always goes to release.
     */
    private OnBufferReleasedListener releaser = new OnBufferReleasedListener() {
        @Override
        public void onBufferReleased(MediaBuffer buffer, boolean passToMuxer) {
            release(buffer);
        }
    };
}
