/*
 * Reads the length prefix of an encrypted stream.
 */
package com.daldato.library.crypto.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /**
     * Reads the big-endian int that follows the header: the number of bytes in front of the
     * encrypted payload, this int included.
     */
    public static int readHeaderLength(InputStream in) throws IOException {
        // The DataInputStream reads exactly 4 bytes here and leaves the rest of the stream to the
        // caller; fewer than 4 bytes throw EOFException.
        return new DataInputStream(in).readInt();
    }
}
