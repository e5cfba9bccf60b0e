/*
 * Stand-in for the YouTube Android Player API, which no registry serves and which needs the YouTube app:
 * only the members that the app calls, under the names it calls them. There is no YouTube service here,
 * so a player view never initializes: it reports SERVICE_MISSING.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view a player draws in. Initializing it fails, since no YouTube service is installed. */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Initializes a player with a developer key; the listener hears the result on the main thread. */
    public void a(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The key is ignored; the API checks it and can answer DEVELOPER_KEY_INVALID.
        post(() -> listener.onInitializationFailed(this, YouTubeInitializationResult.SERVICE_MISSING));
    }
}
