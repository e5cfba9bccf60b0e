/*
 * Holds the output side of the format: header, gzip, cipher and CRC-counting layers ending in a
 * sink. finish completes it by flushing, closing the upper layers, writing a CRC and length footer
 * to rawOut, and then closing the sink. The static decrypt entry point turns a Base64 X.509 RSA
 * key into a PublicKey and hands the stream to Decryptor. flushAndReport may be called repeatedly,
 * while finish runs once, guarded by closed, and is also attempted from finalize.
 */
package com.daldato.library.crypto.stream;

import com.daldato.library.crypto.CryptoConfig;
import android.util.Base64;
import com.daldato.library.crypto.util.Logger;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public final class Encryptor {

    OutputStream sink;
    DataOutputStream header;
    Cipher cipher;
    CrcOutputStream crcOut;
    CipherOutputStream cipherOut;
    GZIPOutputStream gzipOut;
    OutputStream cipherSink;
    OutputStream rawOut;
    OutputStream outStream;
    boolean closed;
    LengthListener lengthListener;
    long reportedLength;

    /**
     * Returns false on any failure; if the key cannot be decoded, pvkey stays null,
     * Decryptor.decrypt cannot initialize its RSA cipher and reports false.
     */
    public static boolean decrypt(InputStream in, long len , OutputStream out, String pub_key){
        PublicKey pvkey = null;
        try {
            X509EncodedKeySpec bobPubKeySpec = new X509EncodedKeySpec(Base64.decode(pub_key, 0));
            pvkey = KeyFactory.getInstance("RSA").generatePublic(bobPubKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean success = false;
        try {
	        Decryptor decryptor = new Decryptor();
	        success = decryptor.decrypt(in, len, out, pvkey);
        } catch (Exception e) {
            success = false;
        }
        return success;
	}
    /**
     * Swallows every Throwable, so a failing close never stops the rest of the shutdown sequence.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
            }
        }
    }
    static void flushQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
            } catch (Throwable t) {
            }
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        try {
            finish();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.finalize();
    }
    
    public void flushAndReport() {
        if(closed) return;
        if(header != null){
            flushQuietly(header);
            flushQuietly(cipherSink);
            flushQuietly(gzipOut);
            flushQuietly(cipherOut);
            // The listener is told only when crcOut has counted more than reportedLength bytes and
            // a listener is set.
            long count = crcOut.getCount();
            if(count > reportedLength && lengthListener != null){
                lengthListener.onLength(count);
            }
        }
    }

    public void finish(){
        if(closed) return; 
        flushAndReport();
        // Set before any stream is closed, so a repeated call, including the one from finalize,
        // returns at once.
        closed = true;
        header = null;
        closeQuietly(outStream);
        closeQuietly(cipherSink);
        closeQuietly(gzipOut);
        closeQuietly(cipherOut);
        long cnt = crcOut.getCount();
        if (CryptoConfig.logEnabled) {
            Logger.log("Encrypted Length=" + cnt);
        }
        try {
            // Written only after the other layers are closed, so the CRC and count taken from
            // crcOut cover all body bytes those layers emitted.
            FileFormat.writeFooter(rawOut, crcOut.getCrc(), crcOut.getCount());
        } catch (IOException e) {
        	e.printStackTrace();
        }
        // crcOut.close is empty, so flushAndClose is what actually closes the stream it wraps; the
        // closeQuietly(crcOut) that follows has no effect.
        crcOut.flushAndClose();
        cipher = null;
        closeQuietly(crcOut);
        closeQuietly(sink);

        // References are dropped so the finished instance keeps no streams reachable.
        sink = null;
        crcOut = null;
        cipherOut = null;
        gzipOut = null;
        rawOut = null;
        outStream = null;
    }
}
