/*
 * Gives typed get and put access to a SharedPreferences object supplied by a subclass, and caches
 * that object unless shouldCachePrefs is overridden to return false. Writes go into an editor
 * opened by beginBatchEdit and are applied together by commitBatchEdit. When no batch is open,
 * each write is applied on its own with apply(). Reads always go to the SharedPreferences object,
 * so a value put during an open batch is not visible to a get until the batch is committed.
 */
package com.valravan.videorecording.screen.recorder.config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

public abstract class BasePrefs {
    /**
     * Non-null only between beginBatchEdit and commitBatchEdit. Every put method checks it to
     * choose between batched and immediate writes.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences cachedPrefs;

    protected abstract SharedPreferences getPreferences();

    protected boolean shouldCachePrefs() {
        return true;
    }

    private SharedPreferences getPrefs() {
        // With caching off, the cached reference is dropped and getPreferences is called again on
        // every access.
        if (!shouldCachePrefs()) {
            cachedPrefs = null;
            return getPreferences();
        }

        if (cachedPrefs == null) {
            cachedPrefs = getPreferences();
        }

        return cachedPrefs;
    }

    @SuppressLint("CommitPrefEdits")
    public void beginBatchEdit() {
        // Calling this again before commitBatchEdit replaces the editor, and the puts made on the
        // old one are never applied.
        editor = getPrefs().edit();
    }

    public void commitBatchEdit() {
        // Must follow beginBatchEdit, because the editor is used here without a null check.
        // Setting it to null afterwards returns later puts to immediate mode.
        editor.apply();
        editor = null;
    }

    public String getString(String key, String defVal) {
        return getPrefs().getString(key, defVal);
    }

    public void putString(String key, String val) {
        if (editor != null) {
            editor.putString(key, val);
        } else {
            getPrefs().edit().putString(key, val).apply();
        }
    }

    public int getInt(String key, int defVal) {
        return getPrefs().getInt(key, defVal);
    }

    public void putInt(String key, int val) {
        if (editor != null) {
            editor.putInt(key, val);
        } else {
            getPrefs().edit().putInt(key, val).apply();
        }
    }

    public boolean getBoolean(String key, boolean defVal) {
        return getPrefs().getBoolean(key, defVal);
    }

    public void putBoolean(String key, boolean val) {
        if (editor != null) {
            editor.putBoolean(key, val);
        } else {
            getPrefs().edit().putBoolean(key, val).apply();
        }
    }

    public long getLong(String key, long defVal) {
        return getPrefs().getLong(key, defVal);
    }

    public void putLong(String key, long val) {
        if (editor != null) {
            editor.putLong(key, val);
        } else {
            getPrefs().edit().putLong(key, val).apply();
        }
    }

    public float getFloat(String key, float defVal) {
        return getPrefs().getFloat(key, defVal);
    }

    public void putFloat(String key, float val) {
        if (editor != null) {
            editor.putFloat(key, val);
        } else {
            getPrefs().edit().putFloat(key, val).apply();
        }
    }

    public void removeKey(String key) {
        if (editor != null) {
            editor.remove(key);
        } else {
            getPrefs().edit().remove(key).apply();
        }
    }

    public boolean containsKey(String key) {
        return getPrefs().contains(key);
    }

    public void clearAll() {
        if (editor != null) {
            // In a batch, SharedPreferences applies clear() before the editor's puts when it is
            // committed, whatever order the calls were made in.
            editor.clear();
        } else {
            getPrefs().edit().clear().apply();
        }
    }
}
