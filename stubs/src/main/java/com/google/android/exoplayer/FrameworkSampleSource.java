/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/** Where the media comes from: a uri with its context, or a local path. */
public final class FrameworkSampleSource {
    final Context context;
    final Uri uri;
    final String path;

    /**
     * The headers are ignored here, whereas ExoPlayer sends them with the request.
     */
    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers) {
        this.context = context;
        this.uri = uri;
        this.path = null;
    }

    public FrameworkSampleSource(String path) {
        this.context = null;
        this.uri = null;
        this.path = path;
    }
}
