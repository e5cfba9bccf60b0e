/*
 * Caps how many bytes can be read from the wrapped stream and returns -1 once limit bytes have
 * been delivered. Decryptor uses it to stop the cipher before the trailing bytes.
 */
package com.daldato.library.crypto.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream extends FilterInputStream {

    long limit = 0;
    long count = 0;
    
    public LimitedInputStream(InputStream source, long limit) {
        super(source);
        this.limit = limit;
        count = 0;
    }
    
    public boolean markSupported() {
        return false;
    }
    public int read() throws IOException {
        int v = -1;
        // A limit of zero or less makes every read return -1 immediately.
        if(count >= limit){
            return v;
        }
        count++;
        return in.read();
    }
    public int read(byte[] b, int off, int len) throws IOException {
        int c = -1;
        if(count >= limit){
            return c;
        }
        // Never asks for more than remains: with limit 10, count 8 and len 64, only 2 bytes are
        // requested. The int cast is safe because the result is at most len.
        int l =(int)Math.min(len, limit - count);
        c = in.read(b, off, l);
        if(c > 0) {
            count += c;
        }
        return c;
    }
}
