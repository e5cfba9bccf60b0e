/*
 * Converts between ints or longs and big-endian byte arrays, most significant byte first; readInt
 * decodes only the first four bytes of the array, while writeInt and writeLong encode at a given
 * offset.
 */
package com.valravan.videorecording.screen.recorder.media.util;

public class ByteUtils {
    public static int readInt(byte[] data) {
        if (data.length < 4)
            throw new IllegalArgumentException("data.length < 4");

        // Masking with 0xFF stops negative bytes from sign-extending; for example, bytes 0x00,
        // 0x00, 0x01, 0xFF give 256 + 255 = 511.
        int b0 = ((data[0] & 0xFF) << 24);
        int b1 = ((data[1] & 0xFF) << 16);
        int b2 = ((data[2] & 0xFF) << 8);
        int b3 = (data[3] & 0xFF);
        return b0 | b1 | b2 | b3;
    }

    public static void writeInt(int value, byte[] data, int offset) {
        if (data.length - offset < 4)
            throw new IllegalArgumentException("data.length < 4");

        // Unsigned shifts bring each byte down to the low position, and the cast keeps only those
        // eight bits, so -1 writes four 0xFF bytes.
        data[offset] = (byte) ((value >>> 24) & 0xFF);
        data[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        data[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        data[offset + 3] = (byte) ((value >>> 0) & 0xFF);
    }

    public static void writeLong(long value, byte[] data, int offset) {
        if (data.length - offset < 8) {
            throw new IllegalArgumentException("data.length < 8");
        }
        data[offset] = (byte) ((value >>> 56) & 0xFF);
        data[offset + 1] = (byte) ((value >>> 48) & 0xFF);
        data[offset + 2] = (byte) ((value >>> 40) & 0xFF);
        data[offset + 3] = (byte) ((value >>> 32) & 0xFF);
        data[offset + 4] = (byte) ((value >>> 24) & 0xFF);
        data[offset + 5] = (byte) ((value >>> 16) & 0xFF);
        data[offset + 6] = (byte) ((value >>> 8) & 0xFF);
        data[offset + 7] = (byte) ((value >>> 0) & 0xFF);
    }
}
