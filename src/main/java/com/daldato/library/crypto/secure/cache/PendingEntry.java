/*
 * Carries one write from the moment it is queued until storage handles it. The caller sets key,
 * value and encoder, a flush adds hashedKey and encryptedValue, and recycle clears everything
 * afterwards.
 */
package com.daldato.library.crypto.secure.cache;

import com.daldato.library.prefs.SecurePreferences;

/**
 * A write waiting for the next flush: the key and value, how to encode the value, and the hashed
 * key and encrypted bytes that the flush fills in.
 */
public class PendingEntry {

    public String key;
    public Object value;
    public SecurePreferences.Encoder<?> encoder;
    public String hashedKey;
    /**
     * When this is left null, PreferenceStorage.writeBatch deletes the entry's file instead of
     * writing it.
     */
    public byte[] encryptedValue;

    public static PendingEntry obtain() {
        // Always allocates a new entry; no pool is kept.
        return new PendingEntry();
    }

    /**
     * Drops the references so a finished entry keeps nothing alive.
     */
    public void recycle() {
        key = null;
        value = null;
        encoder = null;
        hashedKey = null;
        encryptedValue = null;
    }
}
