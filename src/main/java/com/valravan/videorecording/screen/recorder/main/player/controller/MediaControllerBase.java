/*
 * Shared base for the player controllers. It pushes progress into a seek bar, formats times into
 * the two labels, and passes on seek bar limits and listeners. Subclasses supply the views through
 * abstract getters, and every method skips a view that is null. One StringBuilder and one
 * Formatter are reused by every formatTime call on an instance. The subclass decides through
 * showsTenths whether times carry tenths of a second.
 */
package com.valravan.videorecording.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public abstract class MediaControllerBase extends FrameLayout {
    /**
     * Public so subclasses can inflate with it while still inside their constructors.
     */
    public Context context;

    private StringBuilder formatBuilder;
    private Formatter formatter;

    public MediaControllerBase(Context context) {
        this(context, null);
    }

    public MediaControllerBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaControllerBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        formatBuilder = new StringBuilder();
        // The default locale decides how the formatted digits look.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    public void updateProgress(int position, int duration, int percent) {
        // A zero or negative duration means nothing is known yet, so the call is ignored.
        if (duration <= 0) return;

        // Primary progress is the position as given, so the seek bar's max must use the same unit;
        // secondary is percent * 10, so 45 becomes 450.
        updateSeekBar(position, percent * 10);
        updateTimeLabels(position, duration);
    }

    public void updateTimeLabels(int position, int duration) {
        TextView totalTimeTextView = getTotalTimeTextView();
        if (totalTimeTextView != null) {
            totalTimeTextView.setText(formatTime(duration));
        }

        TextView playTimeTextView = getPlayTimeTextView();
        if (playTimeTextView != null) {
            playTimeTextView.setText(formatTime(position));
        }
    }

    /**
     * Does nothing when the subclass has no seek bar.
     */
    public void updateSeekBar(int primary, int second) {
        SeekBar progressSeekBar = getProgressSeekBar();
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(primary);
            progressSeekBar.setSecondaryProgress(second);
        }
    }

    /**
     * Formats a time in milliseconds; includes tenths of a second when showsTenths() is true.
     */
    public String formatTime(int timeMs) {
        // 3725400 ms gives tenths 4, seconds 3725, secs 5, mins 2 and hours 1, so "1:02:05.4" with
        // tenths or "1:02:05" without. Hours never wrap.
        int tenths = timeMs / 100 % 10;
        int seconds = timeMs / 1000;
        int secs = seconds % 60;
        int mins = seconds / 60 % 60;
        int hours = seconds / 3600;

        // Formatter appends to the shared builder, so it is emptied first; toString returns a
        // separate String each time.
        formatBuilder.setLength(0);
        if (showsTenths()) {
            if (hours > 0) {
                return formatter.format("%d:%02d:%02d.%1d", hours, mins, secs, tenths).toString();
            }
            return formatter.format("%02d:%02d.%1d", mins, secs, tenths).toString();
        }
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, mins, secs).toString();
        }
        return formatter.format("%02d:%02d", mins, secs).toString();
    }

    public void setMax(int max) {
        SeekBar progressSeekBar = getProgressSeekBar();
        if (progressSeekBar != null) {
            progressSeekBar.setMax(max);
        }
    }

    public int getMax() {
        SeekBar progressSeekBar = getProgressSeekBar();
        if (progressSeekBar != null) {
            return progressSeekBar.getMax();
        }
        // -1 tells the caller there is no seek bar.
        return -1;
    }

    /**
     * Does nothing when the subclass has no pause button.
     */
    public void setOnPauseClickListener(OnClickListener listener) {
        ImageView pauseButton = getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(listener);
        }
    }

    /**
     * Does nothing when the subclass has no seek bar.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        SeekBar progressSeekBar = getProgressSeekBar();
        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(listener);
        }
    }

    /**
     * Whether formatted times include tenths of a second.
     */
    protected abstract boolean showsTenths();

    protected abstract ImageView getPauseButton();

    protected abstract TextView getTotalTimeTextView();

    protected abstract TextView getPlayTimeTextView();

    protected abstract SeekBar getProgressSeekBar();

}
