/*
 * Encrypts each stored value separately with AES-GCM under a 128-bit key taken from SHA-256 of the
 * cipher's secret followed by the entry key, so one secret yields a different key per entry.
 * encrypt draws a fresh 12-byte IV per call and returns IV, ciphertext and 16-byte tag; decrypt
 * reads the IV back from the front.
 */
package com.daldato.library.crypto.secure.cipher;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key mixed from this cipher's secret and each entry's own key; the random IV
 * leads the encrypted bytes. A wrong secret fails the GCM tag, so decrypt returns null.
 */
public class DataCipher {

    private static final int IV_LENGTH = 12;

    private final byte[] secret;
    private final SecureRandom random = new SecureRandom();

    public DataCipher(byte[] secret) {
        // The secret is copied, so later changes to the caller's array can't alter the keys.
        this.secret = secret.clone();
    }

    /**
     * Returns null when encryption fails.
     */
    public byte[] encrypt(byte[] data, byte[] entryKey) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(entryKey), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            // The output is 12 + data.length + 16 bytes, so a 4-byte int becomes 32 bytes.
            return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Returns null for null or short data, or when the bytes don't decrypt under this key.
     */
    public byte[] decrypt(byte[] data, byte[] entryKey) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes of data and the rest, tag included, is decrypted; a tag
            // mismatch raises AEADBadTagException, a GeneralSecurityException caught below.
            cipher.init(Cipher.DECRYPT_MODE, keyFor(entryKey), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private SecretKeySpec keyFor(byte[] entryKey) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(secret);
        digest.update(entryKey);
        // Only the first 16 of the 32 digest bytes are used, which selects AES-128.
        return new SecretKeySpec(digest.digest(), 0, 16, "AES");
    }
}
