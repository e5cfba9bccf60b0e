/*
 * Holds a fixed byte array with a cursor, and reads unsigned and signed big-endian integers from
 * it. The cursor moves forward with every read.
 */
package com.valravan.videorecording.screen.recorder.media.e.b;

/**
 * A byte array read big-endian from a position, as MP4 boxes are laid out.
 */
public class ByteBuf {

    public final byte[] data;
    /**
     * Starts at 0. Reads and skips do no bounds checks, so reading past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private int position;

    public ByteBuf(int size) {
        data = new byte[size];
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * This goes negative once skipBytes moves the cursor past the end.
     */
    public int bytesLeft() {
        return data.length - position;
    }

    public void skipBytes(int count) {
        position += count;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public int readUnsignedShort() {
        // Java evaluates operands left to right, so the first byte read becomes the high byte.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /**
     * This can come out negative when the top bit is set; readUnsignedInt masks that sign away.
     */
    public int readInt() {
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16)
                | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public long readUnsignedInt() {
        return readInt() & 0xffffffffL;
    }

    public long readLong() {
        return (readUnsignedInt() << 32) | readUnsignedInt();
    }

    public void readBytes(byte[] dest, int offset, int length) {
        System.arraycopy(data, position, dest, offset, length);
        position += length;
    }
}
