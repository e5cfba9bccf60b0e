/*
 * Process-wide static map from string keys to lists of paths. Lists are stored and returned by
 * reference, getList returns null for an unknown key, and entries stay until they are removed or
 * cleared.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.adapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PathListCache {
    private static Map<String, ArrayList<String>> cache = new HashMap<>();

    public static ArrayList<String> getList(String key) {
        return cache.get(key);
    }

    public static void putList(String key, ArrayList<String> list) {
        cache.put(key, list);
    }

    public static void removeList(String key) {
        cache.remove(key);
    }

    public static void clearAll() {
        cache.clear();
    }

}
