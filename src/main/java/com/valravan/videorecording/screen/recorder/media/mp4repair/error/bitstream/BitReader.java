/*
 * Tracks a bit offset into a byte array. Every read is built on peekBits, which assembles the
 * value one bit at a time; skips and alignment only move the offset.
 */
package com.valravan.videorecording.screen.recorder.media.mp4repair.error.bitstream;

/**
 * Reads a byte array bit by bit, most significant bit first, as AAC headers are laid out. Bits
 * past the end read as 0.
 */
public class BitReader {

    private final byte[] data;
    /**
     * Never bounds-checked, so skipping past the end is allowed and later reads return zeros.
     */
    private int bitPosition;

    public BitReader(byte[] data) {
        this.data = data;
    }

    public int readBits(int count) {
        int value = peekBits(count);
        bitPosition += count;
        return value;
    }

    /**
     * Up to 32 bits, returned without moving the position.
     */
    public int peekBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = bitPosition + i;
            // Bit 0 of each byte is its top bit. Position 10 reads byte 1, shifted right by 5.
            int b = (bit >> 3) < data.length ? data[bit >> 3] : 0;
            value = (value << 1) | ((b >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    public boolean readBool() {
        return readBits(1) == 1;
    }

    public void skipBits(int count) {
        bitPosition += count;
    }

    public void byteAlign() {
        // Rounds up to a multiple of 8: 13 becomes 16, and 16 stays 16.
        bitPosition = (bitPosition + 7) & ~7;
    }

    public int getPosition() {
        return bitPosition;
    }
}
