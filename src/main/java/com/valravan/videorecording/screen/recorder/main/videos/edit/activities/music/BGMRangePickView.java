/*
 * A compound view for trimming background music: it shows a play button, a current-position label,
 * a length label and a RangeSeekBar with left and right range cursors plus a playback needle.
 * setDataSource builds and prepares an AudioVolumePlayer whose length becomes the seek bar
 * maximum. Cursor drags then seek the player or change its play range, while a 200 ms poll task
 * moves the needle during playback. Player callbacks may arrive off the main thread, so every
 * widget update goes through runOnUiThread. Play taps, slider presses and playback failures are
 * reported under the "trim_details" key.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioVolumePlayer;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.DurationFormat;
import com.valravan.videorecording.screen.recorder.media.util.MessagePoller;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class BGMRangePickView extends LinearLayout implements RangeSeekBar.OnCursorChangeListener {

    private TextView positionText, durationText;
    private ImageView playButton;
    private RangeSeekBar rangeSeekBar;
    /**
     * Formats millisecond values for both time labels and for the seek bar's own labels.
     */
    private DurationFormat timeFormatter = new DurationFormat(DurationFormat.DurationUnit.MS);
    private String dataSource;
    private AudioVolumePlayer audioPlayer;
    /**
     * Length of the current audio in milliseconds; 0 before a source is set or after preparation
     * fails.
     */
    private int duration;
    private MessagePoller scheduler = new MessagePoller();
    /**
     * Polls with a 200 ms delay and period. While playing it copies the player's position to the
     * needle and labels and returns false; once playback has stopped it returns true.
     * updatePlayState schedules and cancels it.
     */
    private MessagePoller.PollTask updateTask = new MessagePoller.PollTask(200, 200) {
        @Override
        public boolean poll(Object arg) {
            if (isPlaying()) {
                int position = audioPlayer != null ? audioPlayer.getPositionMs() : 0;
                int end = audioPlayer != null ? audioPlayer.getDurationMs() : 0;
                // Passes false for notifyListeners, whereas setCursorPosition passes true.
                updateCursors(position, end, false);
                return false;
            }
            return true;
        }
    };
    private AudioVolumePlayer.OnCompletionListener playerListener = new AudioVolumePlayer.OnCompletionListener() {
        @Override
        public void onCompletion(AudioVolumePlayer mp) {
            // At the end of playback the player is paused and rewound to the left cursor, so the
            // next press of play starts from the beginning of the chosen range.
            int needle = rangeSeekBar.getLeftCursorValue();
            mp.pause();
            mp.seekTo(needle);
            updatePlayState();
            setCursorPosition(needle, duration);
        }
    };
    private AudioVolumePlayer.OnErrorListener playerErrorListener = new AudioVolumePlayer.OnErrorListener() {
        @Override
        public void onError(AudioVolumePlayer player, final Exception e) {
            // The work is posted to the view's thread. It resets the button and needle, shows a
            // toast, rebuilds the player from the same source and reports the error message.
            post(new Runnable() {
                @Override
                public void run() {
                    updatePlayState();
                    setCursorPosition(rangeSeekBar.getLeftCursorValue(), duration);
                    ToastUtil.showLongToastRes(R.string.durec_play_audio_error);
                    preparePlayer();
                    reportPlayError("error:" + e.getMessage() + "_" + dataSource);
                }
            });
        }
    };

    /**
     * Captured when a cursor is pressed and read when the left cursor is released, to resume
     * playback that the press paused.
     */
    private boolean wasPlayingBeforeDrag = false;

    public BGMRangePickView(Context context) {
        this(context, null);
    }

    public BGMRangePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGMRangePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.durec_bgm_range_pick_view, this);
        initViews();
    }

    private void initViews() {
        positionText = (TextView) findViewById(R.id.cur_position);
        durationText = (TextView) findViewById(R.id.duration);
        rangeSeekBar = (RangeSeekBar) findViewById(R.id.range_seek);
        rangeSeekBar.addListener(this);
        rangeSeekBar.setLabelFormat(timeFormatter);
        playButton = (ImageView) findViewById(R.id.play_btn);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
                // Reported on every tap, whether it started or paused playback.
                reportEvent("music_play");
            }
        });

        // Shows zero for both position and length until a source is set.
        setCursorPosition(0, 0);
    }

    private void updatePlayState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    playButton.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_bgm_range_pause);
                    // The needle poll runs only while playing and is cancelled on pause.
                    scheduler.schedule(updateTask);
                } else {
                    playButton.setImageResource(com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_bgm_range_play);
                    scheduler.cancel(updateTask);
                }
            }
        });
    }

    /**
     * 在主线程执行；在其他线程调用时通过 post 切换到主线程
     */
    private void runOnUiThread(Runnable runnable) {

        // myLooper returns null on threads without a looper; that also fails this check, so the
        // work is posted.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            post(runnable);
        } else {
            runnable.run();
        }
    }


    /**
     * @param position MS
     * @param end      MS
     */
    private void setCursorPosition(int position, int end) {
        updateCursors(position, end, true);
    }

    private void updateCursors(final int position, final int end, final boolean notifyListeners) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                positionText.setText(timeFormatter.format(position));
                durationText.setText(timeFormatter.format(end));
                rangeSeekBar.updateNeedleCursor(position, notifyListeners);
                rangeSeekBar.invalidate();
            }
        });
    }

    public void setDataSource(String path) {
        dataSource = path;
        // Each call stops the previous player and prepares a new one for the path.
        preparePlayer();
    }

    public void setAudioVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    public Pair<Integer, Integer> getRange() {
        // Left and right cursor values in milliseconds, as first and second.
        return new Pair<>(rangeSeekBar.getLeftCursorValue(), rangeSeekBar.getRightCursorValue());
    }

    public void setRange(Pair<Integer, Integer> range) {
        if (range != null) {
            rangeSeekBar.setLeftCursorValue(range.first);
            rangeSeekBar.setRightCursorValue(range.second);
            rangeSeekBar.postInvalidate();
            // Moves the needle to the range start and, when a player exists, applies the whole
            // range to it.
            setCursorPosition(range.first, duration);
            if (audioPlayer != null) {
                audioPlayer.applyPlayRange(range, true);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // Disabling pauses playback; enabling again does not resume it.
            pausePlayback();
        }
        playButton.setEnabled(enabled);
        rangeSeekBar.setEnabled(enabled);
        // Both labels switch between two fixed colors to mark the disabled state.
        positionText.setTextColor(enabled ? 0xFF585858 : 0xFFDDDDDD);
        durationText.setTextColor(enabled ? 0xFF585858 : 0xFFDDDDDD);
    }

    private void preparePlayer() {
        if (audioPlayer != null) {
            // The old player is stopped before it is replaced.
            audioPlayer.stop();
        }
        audioPlayer = new AudioVolumePlayer();
        audioPlayer.setDataSource(dataSource);
        // Listeners, duration and the seek bar maximum are set only when prepare succeeds. On
        // failure audioPlayer stays null, which makes start, pause, seek and volume calls here
        // no-ops.
        if(audioPlayer.prepare()) {
            audioPlayer.setOnCompletionListener(playerListener);
            audioPlayer.setOnErrorListener(playerErrorListener);
            duration = audioPlayer.getDurationMs();
            rangeSeekBar.setMax(duration);
            setCursorPosition(0, duration);
        } else {
            audioPlayer = null;
            duration = 0;
            ToastUtil.showLongToastRes(R.string.durec_play_audio_error);
            setCursorPosition(0, 0);
            reportPlayError("error: AudioVolumePlayer preparePlayer error_" + dataSource);
        }
    }

    private void startPlayback() {
        if (audioPlayer != null) {
            audioPlayer.start();
            updatePlayState();
            // Snaps the needle to the player's actual position right after starting.
            setCursorPosition(audioPlayer.getPositionMs(), duration);
        }
    }

    private void pausePlayback() {
        if (audioPlayer != null) {
            audioPlayer.pause();
            updatePlayState();
        }
    }

    private boolean isPlaying() {
        // False when no player exists, for example after a failed prepare.
        return audioPlayer != null && audioPlayer.isPlaying();
    }

    private void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the player and cancelling the poll on detach stops audio and ends updates to a
        // view that is no longer on screen.
        releasePlayer();
        if (scheduler != null) {
            scheduler.cancel(updateTask);
        }
    }

    @Override
    public void onCursorValueChanged(RangeSeekBar bar, RangeSeekBar.CursorType cursorType, int value, boolean cursorChanged) {
        // Only needle moves flagged as changed seek the player; range cursor moves are applied on
        // release.
        if (cursorChanged && RangeSeekBar.CursorType.NEEDLE.equals(cursorType)) {
            if (audioPlayer != null) {
                audioPlayer.seekTo(value);
            }
            // While playing, the poll task already refreshes the labels, so the display is updated
            // here only when paused.
            if (!isPlaying()) {
                setCursorPosition(value, duration);
            }
        }
    }

    @Override
    public void onCursorPressed(RangeSeekBar bar, RangeSeekBar.CursorType cursorType) {
        // Recorded before the left-cursor pause below, so release can tell whether to resume.
        wasPlayingBeforeDrag = isPlaying();
        if (RangeSeekBar.CursorType.LEFT.equals(cursorType)) {
            pausePlayback();
        }

        // Only the range cursors are reported; pressing the needle is not.
        if (RangeSeekBar.CursorType.LEFT.equals(cursorType) || RangeSeekBar.CursorType.RIGHT.equals(cursorType)) {
            reportEvent("music_slider");
        }
    }

    @Override
    public void onCursorReleased(RangeSeekBar bar, RangeSeekBar.CursorType cursorType) {
        int needle = bar.getLeftCursorValue();
        int end = bar.getRightCursorValue();
        if (RangeSeekBar.CursorType.LEFT.equals(cursorType)) {
            // For example, left 2000 ms and right 9000 ms set the play range to 2000–9000 and put
            // the needle at 2000.
            if (audioPlayer != null) {
                audioPlayer.setPlayRangeMs(needle, end, true);
            }
            setCursorPosition(needle, duration);
            if (wasPlayingBeforeDrag) startPlayback();
        } else if (RangeSeekBar.CursorType.RIGHT.equals(cursorType)) {
            // For the right cursor only the player's end moves. If the needle is at or past the
            // new end, for example end 5000 with the needle at 7000, the player seeks to 5000;
            // otherwise it seeks back to the needle only while paused.
            needle = bar.getNeedleCursorValue();
            if (audioPlayer != null) {
                audioPlayer.setEndMs(end);
                if (needle >= end) {
                    audioPlayer.seekTo(end);
                } else if (!isPlaying()) {
                    audioPlayer.seekTo(needle);
                }
            }
            setCursorPosition(needle, duration);
        }
    }

    private void reportEvent(String event_name) {
        // Every event uses the "trim_details" key with the event name as its value; playback
        // errors use "play_audio_error" and attach the message.
        ReportUtils.reportKeyValue("trim_details", event_name, null);
    }

    private void reportPlayError(String throwable) {
        ReportUtils.reportKeyValue("trim_details", "play_audio_error", throwable);
    }
}
