/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.metadata;

/** Only the interface of what hears a track's metadata. */
public final class MetadataTrackRenderer {
    /**
     * Not generic or buildable here, unlike ExoPlayer's.
     */
    private MetadataTrackRenderer() {
    }

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }
}
