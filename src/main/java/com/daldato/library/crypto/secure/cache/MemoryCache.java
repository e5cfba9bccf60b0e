/*
 * Maps keys to already decoded values behind one lock, so concurrent readers and writers never see
 * the HashMap mid-update.
 */
package com.daldato.library.crypto.secure.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Decoded values by key, kept in memory so reads skip storage.
 */
public class MemoryCache {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public synchronized Object get(String key) {
        // A null result means either no entry or a stored null, and this method can't tell them
        // apart.
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }
}
