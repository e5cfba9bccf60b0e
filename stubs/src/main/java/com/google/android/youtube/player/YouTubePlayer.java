/*
 * Stand-in for the YouTube Android Player API, which no registry serves and which needs the YouTube app:
 * only the members that the app calls, under the names it calls them. There is no YouTube service here,
 * so a player view never initializes: it reports SERVICE_MISSING.
 */
package com.google.android.youtube.player;

/** A player that a view hands out once it initialized; none is handed out here. */
public interface YouTubePlayer {

    enum ErrorReason {
        EMBEDDING_DISABLED,
        BLOCKED_FOR_APP,
        NOT_PLAYABLE,
        NETWORK_ERROR,
        UNAUTHORIZED_OVERLAY,
        PLAYER_VIEW_TOO_SMALL,
        PLAYER_VIEW_NOT_VISIBLE,
        EMPTY_PLAYLIST,
        AUTOPLAY_DISABLED,
        USER_DECLINED_RESTRICTED_CONTENT,
        USER_DECLINED_HIGH_BANDWIDTH,
        UNEXPECTED_SERVICE_DISCONNECTION,
        INTERNAL_ERROR,
        UNKNOWN
    }

    enum PlayerStyle {
        DEFAULT,
        MINIMAL,
        CHROMELESS
    }

    /** What hands out players: a player view. */
    interface Provider {
    }

    /**
     * No success ever reaches this listener here, since the view always fails; the API hands it a
     * ready player.
     */
    interface OnInitializedListener {
        /** A player is ready. */
        void a(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailed(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        /** Loading. */
        void a();

        /** Loaded the video. */
        void a(String videoId);

        /** An ad started. */
        void b();

        /** The video started. */
        void c();

        /** The video ended. */
        void d();

        void a(ErrorReason reason);
    }

    interface PlaybackEventListener {
        /** Playing. */
        void a();

        /** Paused. */
        void b();

        /** Stopped. */
        void c();

        /** Buffering started or ended. */
        void a(boolean isBuffering);

        /** Seeking to a time in ms. */
        void a(int newPositionMillis);
    }

    interface OnFullscreenListener {
        void a(boolean isFullscreen);
    }

    /** Releases the player. */
    void a();

    /** Pauses. */
    void b();

    /** Plays. */
    void c();

    /** Whether it plays. */
    boolean d();

    /** The current time in ms. */
    int e();

    /** The duration in ms. */
    int f();

    void a(int millis);

    /** Cues a video without playing it. */
    void a(String videoId);

    /** Loads and plays a video. */
    void b(String videoId);

    /** The fullscreen control flags. */
    void b(int flags);

    void a(PlaybackEventListener listener);

    void a(PlayerStateChangeListener listener);

    void a(OnFullscreenListener listener);

    void a(PlayerStyle style);
}
