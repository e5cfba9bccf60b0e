/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.ChunkSampleSource;

/** Only its listener, which hears the same loading events as a chunk source. */
public final class HlsSampleSource {
    /**
     * Cannot be built here, unlike ExoPlayer's public constructors.
     */
    private HlsSampleSource() {
    }

    public interface EventListener extends ChunkSampleSource.EventListener {
    }
}
