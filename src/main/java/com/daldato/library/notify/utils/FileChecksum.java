/*
 * Delegates to KeyHasher.hash, so the output format is whatever that method returns.
 */
package com.daldato.library.notify.utils;

import com.daldato.library.crypto.secure.cipher.KeyHasher;

public class FileChecksum {

    /**
     * A digest of the text in hex, usable as a file name.
     */
    public static String checksum(String text) {
        return KeyHasher.hash(text);
    }
}
