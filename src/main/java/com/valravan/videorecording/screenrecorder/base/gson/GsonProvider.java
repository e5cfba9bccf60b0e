/*
 * Lazily creates a default-configured Gson on first use and returns that same instance afterwards.
 */
package com.valravan.videorecording.screenrecorder.base.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {

    private static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }
}
