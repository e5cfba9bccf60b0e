/*
 * Adds an overload of setOnErrorListener that wraps the caller's ErrorListener in a
 * MediaPlayer.OnErrorListener and passes along a short text from describeError; release stops
 * playback.
 */
package com.valravan.videorecording.screen.recorder.main.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The platform's VideoView, with an error listener that also gets a readable message for the
 * reports, and a release that frees the media player.
 */
public class DuVideoView extends VideoView {

    public interface ErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra, String message);
    }

    public DuVideoView(Context context) {
        super(context);
    }

    public DuVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DuVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnErrorListener(final ErrorListener listener) {
        // A null listener clears the player's error listener rather than wrapping null.
        setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(mp, what, extra, describeError(what, extra));
            }
        });
    }

    static String describeError(int what, int extra) {
        String reason;
        // The extra code is checked first; only when it matches none of the four known causes does
        // what decide between "server died" and "unknown". For example, what MEDIA_ERROR_UNKNOWN
        // with extra MEDIA_ERROR_IO gives "io", and what MEDIA_ERROR_SERVER_DIED with extra 0
        // gives "server died".
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                reason = "io";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                reason = "malformed";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                reason = "unsupported";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                reason = "timed out";
                break;
            default:
                reason = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "server died" : "unknown";
        }
        return reason;
    }

    /**
     * Stops playback and releases the media player; the view can play again after a new path.
     */
    public void release() {
        stopPlayback();
    }
}
