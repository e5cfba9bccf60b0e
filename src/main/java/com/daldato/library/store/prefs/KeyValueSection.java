/*
 * Wraps one EncryptedPreferences named after the section and loads it with the store's cipher, on
 * construction and again after clear. All access is synchronized on the section, so clear cannot
 * swap the preferences object while a put or get is running.
 */
package com.daldato.library.store.prefs;

import com.daldato.library.crypto.secure.cipher.DataCipher;
import com.daldato.library.crypto.secure.storage.StorageFactory;
import com.daldato.library.notify.util.FileUtils;
import com.daldato.library.prefs.EncryptedPreferences;
import com.daldato.library.prefs.PreferencesConfig;

/**
 * One section of a KeyValueStore: strings by key, kept in an EncryptedPreferences store.
 */
public class KeyValueSection {

    private final StorageFactory factory;
    private final PreferencesConfig config;
    private final DataCipher cipher;
    private final String name;
    /**
     * Replaced by open on each clear and never null after construction.
     */
    private EncryptedPreferences preferences;

    KeyValueSection(StorageFactory factory, PreferencesConfig config, DataCipher cipher, String name) {
        this.factory = factory;
        this.config = config;
        this.cipher = cipher;
        this.name = name;
        open();
    }

    private void open() {
        // A new object each time, so no in-memory entry from before a clear carries over.
        preferences = new EncryptedPreferences(factory, config, name);
        preferences.load(cipher);
    }

    public synchronized boolean put(String key, String value) {
        return preferences.putString(key, value);
    }

    public synchronized String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * Stores what is pending, then removes the section's files and starts it empty.
     */
    public synchronized void clear() {
        // Pending writes are committed first. The directory for this group and section name is
        // then deleted, and a fresh empty store is loaded.
        preferences.commit();
        FileUtils.delete(factory.getStoreDir(config.getName(), name));
        open();
    }
}
