/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

/** Chooses the decoder; the framework player chooses its own, so there is only the default. */
public interface MediaCodecSelector {
    MediaCodecSelector a = new MediaCodecSelector() {
    };
}
