/*
 * Passes written bytes through to the wrapped stream while keeping a CRC32 and a byte count of
 * them. close does nothing, so outer layers can be closed without closing this one; flushAndClose
 * closes the underlying stream explicitly.
 */
package com.daldato.library.crypto.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class CrcOutputStream extends FilterOutputStream {

    CRC32 crc;
    int count;
    
    /**
     * Starts with no target stream and no CRC32, so out and crc must be assigned before any write.
     */
    protected CrcOutputStream(){
        super(null);
    }
    public void flushAndClose() {
        try {
            super.flush();
            super.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        if(len > 0) {
            crc.update(b, off, len);
            count += len;
            out.write(b, off, len);
        }
    }
    
    public void write(int oneByte) throws IOException {
        crc.update(oneByte);
        count++;
        out.write(oneByte);
    }
    
    public long getCrc() {
        return crc.getValue();
    }
    
    public long getCount() {
        return count;
    }
    
    /**
     * Left empty so that closing a wrapping layer does not close the sink before the footer is
     * written through rawOut.
     */
    public void close() {
    }
}
