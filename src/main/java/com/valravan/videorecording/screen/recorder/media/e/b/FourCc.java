/*
 * Converts between MP4 four-character codes and the ints that box types are compared as.
 */
package com.valravan.videorecording.screen.recorder.media.e.b;

/**
 * Four-character codes of MP4 boxes and brands, packed big-endian into an int.
 */
public final class FourCc {

    private FourCc() {
    }

    /**
     * "moov" gives 0x6d6f6f76. A shorter code gives a smaller int, so "3gp" is 0x336770, the top
     * three bytes of every 3gp brand.
     */
    public static int toInt(String code) {
        int value = 0;
        for (int i = 0; i < code.length(); i++) {
            // Only the low byte of each char is kept. Codes longer than four chars shift their
            // first characters out of the int.
            value = (value << 8) | (code.charAt(i) & 0xff);
        }
        return value;
    }

    public static String toString(int value) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            // Zero bytes become '\0' characters. For example, 0x336770 gives "\0" followed by
            // "3gp", which trim removes in parseStsd.
            chars[i] = (char) ((value >>> (24 - 8 * i)) & 0xff);
        }
        return new String(chars);
    }
}
