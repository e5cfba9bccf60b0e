/*
 * Hands out KeyValueSections that share three things: one StorageFactory rooted at
 * files/secure_prefs, one PreferencesConfig named after the store, and one DataCipher built from
 * the secret. Different store names keep separate groups under that one root.
 */
package com.daldato.library.store.prefs;

import android.content.Context;

import com.daldato.library.crypto.secure.cipher.DataCipher;
import com.daldato.library.crypto.secure.storage.StorageFactory;
import com.daldato.library.prefs.PreferencesConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A named group of encrypted string sections under the app's files directory, all under one
 * secret.
 */
public class KeyValueStore {

    private final StorageFactory factory;
    private final PreferencesConfig config;
    private final DataCipher cipher;

    private KeyValueStore(StorageFactory factory, PreferencesConfig config, DataCipher cipher) {
        this.factory = factory;
        this.config = config;
        this.cipher = cipher;
    }

    public static KeyValueStore open(Context context, String name, String secret) {
        StorageFactory factory = new StorageFactory(new File(context.getFilesDir(), "secure_prefs"));
        // The cipher key is the secret's UTF-8 bytes, so the same secret always builds the same
        // cipher.
        return new KeyValueStore(factory, new PreferencesConfig(name),
                new DataCipher(secret.getBytes(StandardCharsets.UTF_8)));
    }

    public KeyValueSection getSection(String name) {
        // Every call builds and loads a new section. Two calls with one name give two objects that
        // share neither their lock nor their in-memory data.
        return new KeyValueSection(factory, config, cipher, name);
    }
}
