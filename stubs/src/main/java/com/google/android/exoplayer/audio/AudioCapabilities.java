/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

/** What the audio output can play; the framework player decides, so there is nothing to hold. */
public final class AudioCapabilities {
    private static final AudioCapabilities DEFAULT = new AudioCapabilities();

    public static AudioCapabilities a(Context context) {
        // This is fixed here, whereas ExoPlayer reads the device's HDMI audio state.
        return DEFAULT;
    }
}
