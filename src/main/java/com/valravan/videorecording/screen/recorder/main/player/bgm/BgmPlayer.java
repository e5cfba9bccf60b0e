/*
 * Plays one background audio file through AudioVolumePlayer, limited to a millisecond range, with
 * volume, looping and a small state machine. The caller sets a path and an optional range, then
 * calls prepare(), which builds a new player, clamps the range to the file length and replays any
 * seek asked for too early. start, pause and seekTo check the state first. When the player
 * completes, it restarts if looping or else tells the completion listener. On an error it stops
 * and tells the error listener. stop() drops the player and returns to idle, so prepare() must run
 * again before more playback.
 */
package com.valravan.videorecording.screen.recorder.main.player.bgm;

import android.text.TextUtils;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioVolumePlayer;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class BgmPlayer {

    public interface CompletionListener {
        void onCompletion(BgmPlayer player);
    }

    public interface ErrorListener {
        void onError(BgmPlayer player, Exception e);
    }

    private String path;
    /**
     * Start and end in ms within the file; null until setRange or prepare fills it.
     */
    private Pair<Integer, Integer> range;
    private boolean looping;
    private float volume = 1.0f;

    private AudioVolumePlayer player;
    private CompletionListener completionListener;
    private ErrorListener errorListener;

    private static final int STATE_IDLE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_COMPLETE = 4;
    private int state = STATE_IDLE;
    /**
     * Seek asked for while there is no usable player, replayed by prepare; 0 means none.
     */
    private int pendingSeek;

    private AudioVolumePlayer.OnCompletionListener playerCompletionListener = new AudioVolumePlayer.OnCompletionListener() {
        @Override
        public void onCompletion(AudioVolumePlayer audioPlayer) {
            // State is set to complete first; when looping, start() still proceeds because it
            // accepts COMPLETE in looping mode.
            state = STATE_COMPLETE;
            if (looping) {
                start();
            } else if (completionListener != null) {
                completionListener.onCompletion(BgmPlayer.this);
            }
        }
    };

    private AudioVolumePlayer.OnErrorListener playerErrorListener = new AudioVolumePlayer.OnErrorListener() {
        @Override
        public void onError(AudioVolumePlayer audioPlayer, Exception e) {
            // Stops first so the error listener sees an idle player.
            stop();
            if (errorListener != null) {
                errorListener.onError(BgmPlayer.this, e);
            }
        }
    };

    /**
     * Null or empty paths are rejected; the path is used at the next prepare().
     */
    public void setPath(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The path is null!");
        }
        this.path = path;
    }

    public void setRange(int start, int end) {
        setRange(new Pair<Integer, Integer>(start, end));
    }

    public void setRange(Pair<Integer, Integer> range) {
        if (range == null) {
            return;
        }
        // Before prepare the range is kept raw, and prepare clamps it once the duration is known.
        if (state == STATE_IDLE || player == null) {
            this.range = range;
        } else {
            this.range = clampRange(range.first, range.second, player.getDurationMs());
            player.setPlayRange(range);
        }
    }

    /**
     * Start is clamped into [0, duration]; a negative end means the end of the file, otherwise end
     * is clamped into [start, duration]. With duration 10000: (-500, 3000) gives (0, 3000), (4000,
     * 2000) gives (4000, 4000), and (1000, -1) gives (1000, 10000).
     */
    private Pair<Integer, Integer> clampRange(int start, int end, int duration) {
        start = Math.min(Math.max(start, 0), duration);
        if (end >= 0) {
            end = Math.min(Math.max(start, end), duration);
        } else {
            end = duration;
        }
        return new Pair<Integer, Integer>(start, end);
    }

    /**
     * Stored so prepare() can apply it to a new player too.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean prepare() {
        Logger.info("BGMPlayer", "prepare BGMPlayer");
        // A previous player is stopped and replaced, so prepare can be called again after stop or
        // error.
        if (player != null) {
            player.stop();
        }
        player = new AudioVolumePlayer();
        player.setDataSource(path);
        player.setVolume(volume);
        if (!player.prepare()) {
            // The new, unprepared player stays in the field, but the idle state makes start and
            // seekTo refuse it.
            state = STATE_IDLE;
            return false;
        }
        int duration = player.getDurationMs();
        // With no range set, the whole file plays.
        if (range == null) {
            range = new Pair<Integer, Integer>(0, duration);
        }
        range = clampRange(range.first, range.second, duration);
        player.setPlayRange(range);
        player.setOnCompletionListener(playerCompletionListener);
        player.setOnErrorListener(playerErrorListener);
        state = STATE_READY;
        // Runs after the state becomes READY because seekTo only defers in the idle state.
        if (pendingSeek != 0) {
            seekTo(pendingSeek);
        }
        return true;
    }

    public void start() {
        Logger.info("BGMPlayer", "start when state is " + stateName(state));
        if (state == STATE_IDLE) {
            return;
        }
        if (player != null) {
            // After a non-looping completion, start only logs; a seekTo within the duration moves
            // the state to PAUSED so start works again.
            if(state == STATE_COMPLETE && !looping){
                Logger.info("BGMPlayer", "start when state is STATE_COMPLETE in no loop mode");
            }else{
                player.start();
                state = STATE_PLAYING;
            }
        }
    }

    public void stop() {
        Logger.info("BGMPlayer", "stop when state is " + stateName(state));
        if (player != null) {
            state = STATE_IDLE;
            // The completion listener is cleared first so stopping cannot trigger a completion
            // callback.
            player.setOnCompletionListener(null);
            player.stop();
            player = null;
        }
    }

    public void pause() {
        Logger.info("BGMPlayer", "pause when state is " + stateName(state));
        if (state == STATE_IDLE) {
            return;
        }
        if (player != null) {
            // COMPLETE is kept so a later start still refuses until a seek.
            if (state != STATE_COMPLETE) {
                state = STATE_PAUSED;
            }
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && state == STATE_PLAYING;
    }

    /**
     * Length of the range, not of the file: range (2000, 8000) gives 6000; 0 when there is no
     * player.
     */
    public int getDuration() {
        if (player == null) {
            return 0;
        }
        if (range != null) {
            return range.second - range.first;
        }
        return player.getDurationMs();
    }

    /**
     * msec is relative to the range start. Returns the absolute position sought, -1 when nothing
     * was done, or the duration when it ran past the end without looping.
     */
    public int seekTo(int msec) {
        Logger.info("BGMPlayer", "seek to " + msec + " ms when state is " + stateName(state));
        if (state == STATE_IDLE) {
            pendingSeek = msec;
            return -1;
        }
        if (player == null) {
            pendingSeek = msec;
            return -1;
        }
        pendingSeek = 0;
        int duration = getDuration();
        if (duration <= 0) {
            Logger.info("BGMPlayer", "seek when duration <= 0");
            return -1;
        }
        // Range (2000, 8000), duration 6000: seekTo(7000) without looping pauses, marks COMPLETE
        // and returns 6000.
        if (msec > duration && !looping) {
            player.pause();
            state = STATE_COMPLETE;
            return duration;
        }
        if (state == STATE_COMPLETE) {
            state = STATE_PAUSED;
        }
        // With looping, the position wraps: seekTo(7000) gives 2000 + 1000 = 3000, and
        // seekTo(6000) lands on the range start, 2000.
        int seekPosition = range.first + msec % duration;
        player.seekTo(seekPosition);
        return seekPosition;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Only used for log text.
     */
    private String stateName(int state) {
        switch (state) {
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_READY:
                return "STATE_READY";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_PAUSED:
                return "STATE_PAUSED";
            case STATE_COMPLETE:
                return "STATE_COMPLETE";
            default:
                return "STATE_UNKNOWN";
        }
    }
}
