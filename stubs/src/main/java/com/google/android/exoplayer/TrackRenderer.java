/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

/** A renderer of one kind of track; here it only carries what the player needs from it. */
public abstract class TrackRenderer {
}
