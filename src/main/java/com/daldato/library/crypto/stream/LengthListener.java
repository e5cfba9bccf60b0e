/*
 * Callback that receives the byte count Encryptor.flushAndReport reads from its CRC stream.
 */
package com.daldato.library.crypto.stream;

public interface LengthListener {
    public void onLength(long length);
}
