/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.drm;

/** Answers DRM requests; no protected content plays here. */
public interface MediaDrmCallback {
}
