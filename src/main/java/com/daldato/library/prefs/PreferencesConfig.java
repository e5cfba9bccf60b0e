/*
 * Holds a store group name and a closed flag. prepare clears the flag, and the flag is volatile,
 * so other threads see the change without locking.
 */
package com.daldato.library.prefs;

/**
 * Names a group of encrypted stores; a closed config refuses reads and writes.
 */
public class PreferencesConfig {

    private final String name;
    private volatile boolean closed;

    public PreferencesConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Opens the config for a store that is about to load.
     */
    void prepare() {
        closed = false;
    }

    public boolean isClosed() {
        return closed;
    }
}
