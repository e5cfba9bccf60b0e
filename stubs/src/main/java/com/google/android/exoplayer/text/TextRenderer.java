/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.text;

import java.util.List;

/** Hears the captions to show now. */
public interface TextRenderer {
    void onCues(List<Cue> cues);
}
