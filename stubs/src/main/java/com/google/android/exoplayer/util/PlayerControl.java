/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

/** A media controller's view of the player. */
public final class PlayerControl {
    private final ExoPlayer player;

    /**
     * Unlike ExoPlayer's, this implements no MediaPlayerControl.
     */
    public PlayerControl(ExoPlayer player) {
        this.player = player;
    }

    public boolean isPlaying() {
        return player.b();
    }
}
