/*
 * Plays one audio source at a time through a single shared MediaPlayer, and can also just check
 * that a source is playable and report the result. load() marks the state PREPARED and records the
 * path. It then checks the audio format on a worker thread and goes back to the UI thread to set
 * the data source and call prepareAsync. The preparedListener either starts playback or reports
 * success, depending on autoStart. Async steps are discarded unless isPathActive still matches
 * their path, so a newer load or a stop makes older results harmless. Errors from every stage go
 * through reportError, which sets ERROR and notifies both listeners.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.widget;

import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayer {
    private static AudioPlayer instance;
    private MediaPlayer mediaPlayer;
    /**
     * Path currently being loaded or played. It is cleared on completion, on a player error, on a
     * failed format check, on release and when the same path is toggled off in load().
     */
    private String currentPath;

    /**
     * When true, a prepared source starts playing at once. When false, preparation only reports
     * success to resultListener.
     */
    private boolean autoStart = true;
    private PlaybackListener playbackListener;
    private PlayResultListener resultListener;

    private PlayerState state = PlayerState.NONE;

    /**
     * Lazily creates the singleton under the class lock, so concurrent first calls still get one
     * instance.
     */
    public static AudioPlayer getInstance() {
        synchronized (AudioPlayer.class) {
            if (null == instance) {
                instance = new AudioPlayer();
            }
            return instance;
        }
    }

    /**
     * Builds the player with looping off and wires the three listeners. It runs on the first
     * load() and again after release() has nulled mediaPlayer.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        // Runs after prepareAsync succeeds.
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (autoStart) {
                // Starts only if nothing moved the state away from PREPARED while preparing; for
                // example, stop() sets STOP and so suppresses the start.
                if (state == PlayerState.PREPARED) {
                    try {
                        mediaPlayer.start();
                        state = PlayerState.PLAYING;
                        if (null != playbackListener) {
                            playbackListener.onStart();
                        }
                    } catch (IllegalStateException e) {
                        reportError("ERROR_START_ILLEGALSTATE", 5);
                    }
                }
            } else {
                // In probe mode, reaching prepared means the source passed both checkFormat and
                // preparation, so the result is reported as success without playing.
                if (null != resultListener) {
                    resultListener.onResult(true, "");
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        // Clears the path so isPathActive fails for any pending step. It reports error code 9 with
        // the player's what/extra values joined by an underscore.
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            currentPath = null;
            reportError(what + "_" + extra, 9);
            // Returning true tells MediaPlayer the error was handled, so the completion callback
            // is not also fired.
            return true;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        // Clearing currentPath here makes a later load() of the same path start fresh instead of
        // being treated as a toggle-off.
        @Override
        public void onCompletion(MediaPlayer mp) {
            currentPath = null;
            state = PlayerState.COMPLETED;
            if (null != playbackListener) {
                playbackListener.onComplete();
            }
        }
    };

    /**
     * True only while a player exists, the state is PREPARED or PLAYING, and the path matches.
     * Async steps use it to drop results for paths that were superseded or stopped.
     */
    public boolean isPathActive(String path) {
        return mediaPlayer != null && (state == PlayerState.PREPARED || state == PlayerState.PLAYING) && TextUtils.equals(path, currentPath);
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Set url to player and check source format result.
     *
     * @param url url path
     * @param listener result listener
     */
    public void playWithResult(final String url, PlayResultListener listener) {
        // Detaches any playback listener before loading, so only the result listener hears about
        // this probe; autoStart false stops playback at the prepared stage.
        stop();
        currentPath = null;
        playbackListener = null;
        autoStart = false;
        resultListener = listener;

        load(url);
    }

    /**
     * Only switches listeners and mode; it does not load. A path that is already active keeps
     * playing and its resultListener. Otherwise playback stops, and onStop reaches the old
     * listener because it is replaced only afterwards.
     */
    public void playWithListener(String path, PlaybackListener listener) {
        if (!isPathActive(path)) {
            stop();
            resultListener = null;
        }

        autoStart = true;
        playbackListener = listener;
    }

    /**
     * Prepare player to play.
     *
     * @param path url
     */
    public void load(final String path) {
        if (mediaPlayer == null) {
            initPlayer();
        }
        // A non-null path means an earlier load is still current, so it is stopped first.
        if (currentPath != null) {
            stop();

            // With autoStart, loading the path that is already current acts as a toggle: it stops
            // and clears it instead of restarting.
            if (autoStart && TextUtils.equals(path, currentPath)) {
                currentPath = null;
                return;
            }
        }
        // PREPARED is set before the async check so that isPathActive accepts this path when the
        // worker result arrives.
        state = PlayerState.PREPARED;

        if (null != playbackListener) {
            playbackListener.onLoading();
        }

        currentPath = path;
        // The format check runs off the UI thread, and its result is posted back so that all
        // player calls and listener callbacks happen on the UI thread.
        ThreadHelper.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                final String audioPath = path;
                final int result = checkFormat(audioPath);
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != 0) {
                            // Errors are reported only if this path is still the active one; a
                            // stale check from an earlier load is ignored silently.
                            if (isPathActive(audioPath)) {
                                String scheme = Uri.parse(audioPath).getScheme();
                                // Any failed check on a URL whose scheme is exactly "http" is
                                // reported as a download failure with code 8, whatever the result
                                // code. Other schemes get the specific reason with code 10.
                                if (scheme != null && TextUtils.equals(scheme.toLowerCase(), "http")) {
                                    reportError("ERROR_FAILED_DOWNLOAD_MUSIC", 8);
                                } else {
                                    if (result == 1) {
                                        reportError("ERROR_NO_AUDIO_FORMAT", 10);
                                    } else if (result == 2) {
                                        reportError("ERROR_DURATION_IS_ZERO", 10);
                                    } else {
                                        reportError("ERROR_CHANNEL_COUNT_ERROR", 10);
                                    }
                                }

                                currentPath = null;
                            }
                        } else {
                            if (isPathActive(audioPath)) {
                                prepareSource(audioPath);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns 0 for a playable source and 1 when element 0 of the formats array is null. It
     * returns 3 when the channel count is missing or outside 1..2, and 2 when durationUs is
     * missing or not positive. Channels are checked first, so a 6-channel file with zero duration
     * yields 3, and a stereo file with durationUs 0 yields 2.
     */
    private int checkFormat(String path) {
        MediaFormat[] audioVideoFormats = EncoderCapabilityUtil.getAudioVideoFormats(path);
        MediaFormat audioFormat = audioVideoFormats[0];
        if (audioFormat == null) {
            return 1;
        }

        int channelCount = MediaFormatUtils.getIntOrDefault(audioFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
        if (channelCount <= 0 || channelCount > 2) {
            return 3;
        }

        long duration = MediaFormatUtils.getLongOrDefault(audioFormat, "durationUs", 0L);
        if (duration <= 0) {
            return 2;
        }

        return 0;
    }

    /**
     * Called on the UI thread only after a successful format check for the still-active path.
     */
    private void prepareSource(String path) {
        if (null == mediaPlayer) {
            reportError("ERROR_PLAYER_IS_NULL", 2);
            return;
        }

        if (mediaPlayer != null && state == PlayerState.PREPARED) {
            // reset() returns the player to its idle state, so setDataSource is allowed whatever
            // state the previous source left it in.
            mediaPlayer.reset();

            Uri uri = Uri.parse(path);
            // A path without a URI scheme, such as a plain filesystem path, is opened as a file
            // and passed by descriptor. Anything with a scheme goes through the application
            // context as a Uri.
            if (TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(path)) {
                File file = new File(path);
                try {
                    FileInputStream fis = new FileInputStream(file);
                    FileDescriptor fd = fis.getFD();
                    mediaPlayer.setDataSource(fd);
                    fis.close();
                    currentPath = path;
                } catch (FileNotFoundException e) {
                    reportError("ERROR_FILENOTFOUND", 1);
                    return;
                } catch (IOException e) {
                    reportError("ERROR_IOEXCEPTION", 0);
                    return;
                } catch (IllegalArgumentException | IllegalStateException e) {
                    reportError("ERROR_SETDATASOURCE_ILLEGALSTATE", 6);
                    return;
                }
            } else {
                try {
                    mediaPlayer.setDataSource(DuRecorderApplication.getAppContext(), uri);
                    currentPath = path;
                } catch (IOException e) {
                    reportError("ERROR_IOEXCEPTION", 0);
                    return;
                } catch (IllegalArgumentException | IllegalStateException e) {
                    reportError("ERROR_SETDATASOURCE_ILLEGALSTATE", 6);
                    return;
                }
            }

            // Preparation completes asynchronously in preparedListener; failures there arrive
            // through errorListener.
            try {
                mediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                reportError("ERROR_PREPARE_ILLEGALSTATE", 4);
            }
        }
    }

    /**
     * Sets STOP even when nothing was playing, such as mid-preparation, which blocks a pending
     * auto-start. currentPath is kept, which load() relies on for its toggle check.
     */
    public void stop() {
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    reportError("ERROR_STOP_ILLEGALSTATE", 7);
                    // A failed stop leaves the state as ERROR from reportError and skips onStop.
                    return;
                }
            }

            state = PlayerState.STOP;

            if (null != playbackListener) {
                playbackListener.onStop();
            }
        }
    }

    /**
     * After release the player is rebuilt on the next load(). Both listeners are dropped, so no
     * further callbacks reach previous callers.
     */
    public void release() {
        if (mediaPlayer != null) {
            stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentPath = null;
        }

        resultListener = null;
        playbackListener = null;
    }

    /**
     * Logs the error and marks the state ERROR, which also makes isPathActive false for later
     * async steps. Both listeners are notified when set.
     */
    private void reportError(String msg, int code) {
        Logger.info("AudioPlayer", "error msg:" + msg + ", code:" + code);
        state = PlayerState.ERROR;
        if (null != playbackListener) {
            playbackListener.onError(msg, code);
        }

        if (null != resultListener) {
            resultListener.onResult(false, msg);
        }
    }

    public enum PlayerState {
        PREPARED,
        PLAYING,
        STOP,
        COMPLETED,
        ERROR,
        NONE
    }

    public interface PlayResultListener {
        void onResult(boolean success, String error);
    }

    public interface PlaybackListener {
        void onLoading();
        void onError(String msg, int code);
        void onStart();
        void onStop();
        void onComplete();
    }
}
