/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.chunk;

import java.io.IOException;

/** Only its listener: the events of chunked loading. */
public final class ChunkSampleSource {
    private ChunkSampleSource() {
    }

    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
                long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        /** A load was canceled. */
        void a(int sourceId, long bytesLoaded, long elapsedRealtimeMs);

        void onLoadError(int sourceId, IOException e);

        /** Upstream data was discarded. */
        void b(int sourceId, long value);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }
}
