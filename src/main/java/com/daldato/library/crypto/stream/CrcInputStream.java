/*
 * Wraps an input stream so that every byte read through it updates a running CRC32 and a byte
 * count. The decryption path reads both its header and its ciphertext through this stream, then
 * checks the footer against those totals.
 */
package com.daldato.library.crypto.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Tracks the CRC32 and byte count of data read; mark, reset, skip and close do nothing.
 */
class CrcInputStream extends FilterInputStream{
	final CRC32 crc = new CRC32();
    int count = 0;
    
    public CrcInputStream(InputStream in) {
        super(in);
    }
    public synchronized void mark(int readlimit) {
    }
    public boolean markSupported() {
        return false;
    }
    public int read() throws IOException {
        int r = in.read();
        if (r >= 0) {
            crc.update(r);
            count++;
        }
        return r;
    }
    
    /**
     * The finally block adds only the bytes actually delivered; if the read throws, cnt stays 0
     * and neither the checksum nor the count changes.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int cnt = 0;
        try {
            cnt = in.read(b, off, len);
        } finally {
            if (cnt > 0) {
                crc.update(b, off, cnt);
                count += cnt;
            }
        }
        return cnt;
    }
    
    public synchronized void reset() {
    }
    
    /**
     * Returns 0 without consuming anything, so skipped bytes are never silently left out of the
     * CRC.
     */
    public long skip(long n) {
        return 0;
    }
    public long getCrc() {
        return crc.getValue();
    }
    public long getCount() {
        return count;
    }
    /**
     * Closing the outer decryption chain stops here, so the wrapped source stays open and can
     * still be read for the footer check.
     */
    public void close() {
    }
}
