/*
 * Reads the stream header, writes and checks the 16-byte footer, and derives the IV from the AES
 * key. Each helper wraps the given stream in a DataInputStream or DataOutputStream, which reads or
 * writes only the bytes asked for, so the caller keeps using the same stream between calls.
 */
package com.daldato.library.crypto.stream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Layout of an encrypted stream: a header (version byte 2, flags byte with bit 0 set for gzip,
 * unsigned short key length, the RSA-encrypted AES key), a big-endian int giving the number of
 * bytes in front of the payload, the AES/CFB payload, then a footer of the CRC32 and the byte
 * count of everything before it, as two big-endian longs.
 */
final class FileFormat {

    static final int VERSION = 2;

    static final class Header2 {
        byte[] encryptedKey;
        boolean gzipped;
    }

    static Header2 readHeader(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int version = data.readUnsignedByte();
        if (version != VERSION) {
            throw new IOException("Unsupported version " + version);
        }
        Header2 header = new Header2();
        // Only bit 0 of the flags byte is read; the other bits are ignored.
        header.gzipped = (data.readUnsignedByte() & 1) != 0;
        // The length is an unsigned short, so the key takes 0 to 65535 bytes; with a 256-byte key
        // the header is 1 + 1 + 2 + 256 = 260 bytes.
        header.encryptedKey = new byte[data.readUnsignedShort()];
        data.readFully(header.encryptedKey);
        return header;
    }

    /**
     * The IV is the MD5 digest of the AES key, so it needs no room in the stream.
     */
    static byte[] deriveIv(byte[] key) {
        try {
            // MD5 gives 16 bytes, which is the AES block size that CFB needs for its IV.
            return MessageDigest.getInstance("MD5").digest(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void writeFooter(OutputStream out, long crc, long count) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(crc);
        data.writeLong(count);
        // Flushing passes the 16 footer bytes on through any buffering beneath this stream.
        data.flush();
    }

    /**
     * Throws when the footer is missing or does not match what was read.
     */
    static void verifyFooter(InputStream in, long crc, long count) throws IOException {
        DataInputStream data = new DataInputStream(in);
        long expectedCrc = data.readLong();
        // A stream that ends before 16 footer bytes throws EOFException, an IOException, before
        // the comparison is made.
        long expectedCount = data.readLong();
        if (expectedCrc != crc || expectedCount != count) {
            throw new IOException("Data integrity check failed");
        }
    }
}
