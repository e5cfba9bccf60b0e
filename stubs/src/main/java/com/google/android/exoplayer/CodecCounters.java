/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

/** Counts of a codec's work, as the debug view shows them. */
public final class CodecCounters {
    /**
     * Nothing here counts them, unlike ExoPlayer.
     */
    public int renderedOutputBufferCount;
    public int droppedOutputBufferCount;
}
