/*
 * Stand-in for ExoPlayer 1, which no registry here serves: only the members that the app calls, under the
 * names it calls them. It plays through the framework's MediaPlayer.
 */
package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** ExoPlayer over one framework MediaPlayer, prepared from the first renderer that has a source. */
final class FrameworkExoPlayer implements ExoPlayer {

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks = {0, 0, 0, 0};
    private MediaPlayer mediaPlayer;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private Surface surface;
    private float volume = 1f;
    private float speed = 1f;

    @Override
    public void a(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void a(TrackRenderer... renderers) {
        release();
        FrameworkSampleSource source = null;
        for (TrackRenderer renderer : renderers) {
            // Only the first source is played, video and audio together by one MediaPlayer,
            // whereas ExoPlayer's renderers each read their own track.
            if (source == null && renderer instanceof MediaCodecTrackRenderer) {
                source = ((MediaCodecTrackRenderer) renderer).source;
            }
        }
        if (source == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            setState(STATE_READY);
            if (playWhenReady) {
                mp.start();
                applySpeed();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            for (Listener listener : listeners) {
                listener.b(f() + (long) (percent / 100f * Math.max(0, e() - f())));
            }
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            for (Listener listener : listeners) {
                listener.n();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra));
            return true;
        });
        try {
            if (source.uri != null) {
                mediaPlayer.setDataSource(source.context, source.uri);
            } else {
                mediaPlayer.setDataSource(source.path);
            }
            mediaPlayer.setSurface(surface);
            mediaPlayer.setVolume(volume, volume);
            setState(STATE_PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail(new ExoPlaybackException(e));
        }
    }

    private void fail(ExoPlaybackException e) {
        setState(STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onPlayerError(e);
        }
    }

    private void setState(int newState) {
        int last = state;
        state = newState;
        for (Listener listener : listeners) {
            listener.a(playWhenReady, last, newState);
        }
    }

    @Override
    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && (state == STATE_READY || state == STATE_ENDED)) {
            if (playWhenReady) {
                mediaPlayer.start();
                applySpeed();
                if (state == STATE_ENDED) {
                    setState(STATE_READY);
                }
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        for (Listener listener : listeners) {
            // This is called at once on the caller's thread, whereas ExoPlayer calls it after its
            // playback thread takes the change.
            listener.m();
        }
    }

    @Override
    public boolean b() {
        return playWhenReady;
    }

    @Override
    public void a(int type, int index) {
        // The choice is only stored and never changes what plays, unlike ExoPlayer, which enables
        // the chosen track.
        selectedTracks[type] = index;
    }

    @Override
    public int a(int type) {
        return selectedTracks[type];
    }

    @Override
    public void a(TrackRenderer renderer, int messageType, Object message) {
        // Messages are applied at once on the caller's thread, whereas ExoPlayer delivers them on
        // its playback thread.
        if (messageType == 2 && renderer instanceof MediaCodecAudioTrackRenderer && message instanceof Float) {
            speed = (Float) message;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                applySpeed();
            }
            return;
        }
        if (messageType != 1) {
            return;
        }
        if (renderer instanceof MediaCodecVideoTrackRenderer) {
            surface = (Surface) message;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        } else if (renderer instanceof MediaCodecAudioTrackRenderer && message instanceof Float) {
            a((Float) message);
        }
    }

    /**
     * The framework player takes a speed only while it plays (a speed set while paused would start
     * it), so the speed is kept and set again at each start.
     */
    private void applySpeed() {
        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void b(TrackRenderer renderer, int messageType, Object message) {
        a(renderer, messageType, message);
    }

    @Override
    public void a(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void a(long positionMs, boolean reset) {
        if (mediaPlayer != null && state != STATE_IDLE && state != STATE_PREPARING) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == STATE_ENDED) {
                setState(STATE_READY);
            }
        }
    }

    @Override
    public int a() {
        return state;
    }

    @Override
    public void stop() {
        d();
    }

    @Override
    public void d() {
        if (mediaPlayer != null && state != STATE_IDLE && state != STATE_PREPARING) {
            mediaPlayer.stop();
        }
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    @Override
    public void c() {
        release();
        listeners.clear();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = STATE_IDLE;
    }

    @Override
    public long e() {
        return mediaPlayer == null || state == STATE_IDLE || state == STATE_PREPARING
                ? -1 : mediaPlayer.getDuration();
    }

    @Override
    public long f() {
        return e() == -1 ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public int g() {
        return e() <= 0 ? 0 : (int) (100 * f() / e());
    }

    @Override
    public long h() {
        return e();
    }
}
