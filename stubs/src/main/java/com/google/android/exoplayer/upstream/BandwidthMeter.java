/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.upstream;

/** Estimates bandwidth. */
public interface BandwidthMeter {
    long NO_ESTIMATE = -1;

    long getBitrateEstimate();

    interface EventListener {
        /** A bandwidth sample: elapsed ms, bytes, and the estimate. */
        void c(int elapsedMs, long bytes, long bitrate);
    }
}
