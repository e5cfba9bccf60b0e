/*
 * Declares typed put and get operations by key, with caller-supplied defaults for absent keys,
 * plus commit to wait for earlier writes.
 */
package com.daldato.library.crypto.secure;

/**
 * A SharedPreferences-like key/value store.
 */
public interface PreferenceStore {

    boolean remove(String key);

    boolean putInt(String key, int value);

    int getInt(String key, int defValue);

    boolean putLong(String key, long value);

    long getLong(String key, long defValue);

    boolean putString(String key, String value);

    String getString(String key, String defValue);

    /**
     * Returns once every earlier write is stored.
     */
    void commit();
}
