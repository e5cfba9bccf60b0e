/*
 * Collects the parts of a Graph API call, namely its path, JSON body and string parameters,
 * through chained setters that each return the builder.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class GraphRequestBuilder {
    private String graphPath;

    private GraphRequestBuilder() {
    }

    public GraphRequestBuilder setGraphPath(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("FaceBook Graph Path is Null");
        }

        // Adds a leading slash when missing, so "me/live_videos" becomes "/me/live_videos". A null
        // or empty path throws before any state changes.
        this.graphPath = path.charAt(0) != '/' ? "/" + path : path;
        return this;
    }

    private Bundle params;
    private JSONObject body;

    public GraphRequestBuilder setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    /**
     * Adds key/value pairs; ignored unless given a non-empty, even number of strings.
     */
    public GraphRequestBuilder putParams(String... data) {
        // An odd count drops every pair in the call. Later calls add to the same Bundle, and a
        // repeated key keeps its last value.
        if (data != null && data.length % 2 == 0 && data.length != 0) {
            if (params == null) {
                params = new Bundle();
            }
            for (int i = 0; i < data.length; i += 2) {
                params.putString(data[i], data[i + 1]);
            }
        }
        return this;
    }

    public static GraphRequestBuilder create() {
        return null;
    }

    public ShareCallback build() {
        return null;
    }
}
