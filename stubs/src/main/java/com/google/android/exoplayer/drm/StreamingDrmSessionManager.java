/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.drm;

/** Only its listener. */
public final class StreamingDrmSessionManager {
    /**
     * Private here; ExoPlayer's class has public constructors.
     */
    private StreamingDrmSessionManager() {
    }

    public interface EventListener {
        void onDrmSessionManagerError(Exception e);
    }
}
