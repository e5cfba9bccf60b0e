/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.TrackRenderer;

/** The text track's renderer; the framework player shows no text tracks, so it has none to hand on. */
public final class TextTrackRenderer extends TrackRenderer {
    /**
     * Arguments ignored; ExoPlayer's passes cues to the TextRenderer.
     */
    public TextTrackRenderer(FrameworkSampleSource source, TextRenderer renderer, Looper looper) {
    }
}
