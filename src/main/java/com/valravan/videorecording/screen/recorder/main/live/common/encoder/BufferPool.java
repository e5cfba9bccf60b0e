/*
 * Pools reusable byte buffers for the encoder. acquire hands out the first pooled buffer whose
 * array is at least the requested size, or allocates a new one. release resets a buffer's write
 * length and puts it back into the fixed slot array. Both methods are synchronized on the pool, so
 * slots is only changed under that lock.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

public final class BufferPool {
    private final int bufferSize;

    private volatile int slotCount;
    private Buffer2[] slots;

    public BufferPool(int bufferSize) {
        this(bufferSize, 0);
    }

    public BufferPool(int bufferSize, int count) {
        this.bufferSize = bufferSize;
        // The array gets ten spare slots beyond the preallocated count and never grows. A released
        // buffer is therefore dropped when no slot is empty and none holds a smaller array.
        this.slotCount = count+10;
        this.slots = new Buffer2[slotCount];
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                slots[i] = new Buffer2(bufferSize);
            }
        }
    }

    public synchronized Buffer2 acquire(int atLeast) {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] != null && slots[i].getData().length >= atLeast) {
                Buffer2 buffer = slots[i];
                slots[i] = null;
                return buffer;
            }
        }
        // New buffers are never smaller than bufferSize. For example, with bufferSize 4096,
        // acquire(100) yields 4096 bytes and acquire(8000) yields 8000.
        return new Buffer2(atLeast > bufferSize ? atLeast : bufferSize);
    }

    public synchronized void release(Buffer2 buffer) {
        if (buffer == null) {
            return;
        }
        buffer.reset();
        for (int j = 0; j < slotCount; j++) {
            // A larger buffer takes the first slot holding a smaller one, and the smaller buffer
            // drops out of the pool.
            if (slots[j] == null || slots[j].getData().length < buffer.getData().length) {
                slots[j] = buffer;
                break;
            }
        }
    }

    public class Buffer2 {
        private byte[] data;
        private int length;

        public Buffer2(int length) {
            this.data = new byte[length];
            this.length = 0;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return length;
        }

        public void advance(int len) {
            length += len;
        }

        public void reset() {
            length = 0;
        }

        public void write(byte b) {
            data[length++] = b;
        }

        public void writeAt(byte b, int index) {
            // Length becomes one past the highest index written, so writeAt(b, 9) on an empty
            // buffer sets length to 10.
            data[index++] = b;
            length = index > length ? index : length;
        }
    }
}
