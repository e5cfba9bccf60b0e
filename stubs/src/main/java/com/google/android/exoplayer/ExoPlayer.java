/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

/** The player: renderers are handed to it, and it drives one framework MediaPlayer from their source. */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Hears the player's state; the app names the callbacks as written here. */
    interface Listener {
        /** The state moved: whether it plays when ready, the last state, and the new one. */
        void a(boolean playWhenReady, int playbackState, int newState);

        /** The position up to which the media is buffered, in ms. */
        void b(long bufferedPosition);

        /** Play-when-ready was taken over by the playback thread. */
        void m();

        /** A seek finished. */
        void n();

        void onPlayerError(ExoPlaybackException e);
    }

    final class Factory {
        private Factory() {
        }

        public static ExoPlayer a(int rendererCount, int minBufferMs, int minRebufferMs) {
            // The three arguments are ignored here, unlike ExoPlayer, which sizes its renderer
            // slots and buffering from them.
            return new FrameworkExoPlayer();
        }
    }

    void a(Listener listener);

    /** Prepares playback from the renderers' sample source. */
    void a(TrackRenderer... renderers);

    void a(boolean playWhenReady);

    boolean b();

    /** Selects a track of a type; -1 turns the type off. */
    void a(int type, int index);

    int a(int type);

    /**
     * Sends a message to a renderer (1: the surface to a video renderer, the volume to an audio one;
     * 2: the playback speed to an audio one).
     */
    void a(TrackRenderer renderer, int messageType, Object message);

    void b(TrackRenderer renderer, int messageType, Object message);

    /** The volume of the whole player. */
    void a(float volume);

    void a(long positionMs, boolean reset);

    int a();

    void stop();

    /** Stops playback. */
    void d();

    /** Releases the framework player. */
    void c();

    /** The duration in ms, or -1 while unknown. */
    long e();

    long f();

    int g();

    /** The length that the buffered percentage is measured against, in ms; 0 or less while unknown. */
    long h();
}
