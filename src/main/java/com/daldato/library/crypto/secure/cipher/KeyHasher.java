/*
 * Digests a key's UTF-8 bytes with SHA-256. The result comes back either as 64 lowercase hex
 * characters or as a prefix of the raw 32 bytes.
 */
package com.daldato.library.crypto.secure.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * SHA-256 digests of keys: as hex for storage names, or as raw bytes for key material.
 */
public class KeyHasher {

    public static String hash(String key) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(key)) {
            // Masking with 0xff keeps a negative byte such as -1 from sign-extending, so it prints
            // as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The first length bytes of the digest, at most 32.
     */
    public static byte[] hashBytes(String key, int length) {
        return Arrays.copyOf(digest(key), length);
    }

    private static byte[] digest(String key) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
