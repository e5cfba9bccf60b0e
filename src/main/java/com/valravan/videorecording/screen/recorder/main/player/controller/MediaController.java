/*
 * Controller whose children come from the XML layout that inflates this view. It binds them in
 * onFinishInflate: back, cut, share, delete and info buttons, plus the play button, seek bar and
 * time labels. Each action-button setter shows its button when given a listener and removes it
 * from the layout when given null. Times are shown without tenths. The seek bar and labels are
 * exposed through public overrides of the base getters.
 */
package com.valravan.videorecording.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class MediaController extends MediaControllerBase {

    private View backButton;

    private View cutButton;

    private View shareButton;

    private View deleteButton;

    private ImageView pauseButton;

    private SeekBar progressSeekBar;

    private TextView totalTimeTextView;

    private TextView playTimeTextView;

    private View infoButton;

    public MediaController(Context context) {
        this(context, null);
    }

    public MediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * No lookups here: every view field stays null until onFinishInflate, so the setters below
     * need the view to come from a layout inflation.
     */
    public MediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onFinishInflate() {
        // The base call runs first; then every control is looked up by id among the inflated
        // children.
        super.onFinishInflate();

        backButton = findViewById(R.id.media_controller_back);

        cutButton = findViewById(R.id.media_controller_cut);

        shareButton = findViewById(R.id.media_controller_share);

        deleteButton = findViewById(R.id.media_controller_delete);

        pauseButton = (ImageView) findViewById(R.id.media_controller_pause);

        progressSeekBar = (SeekBar) findViewById(R.id.media_controller_progress);

        playTimeTextView = (TextView) findViewById(R.id.media_controller_cur_time);

        totalTimeTextView = (TextView) findViewById(R.id.media_controller_total_time);

        infoButton = findViewById(R.id.media_controller_info);

    }

    @Override
    protected boolean showsTenths() {
        return false;
    }

    /**
     * While playing, the button shows the pause image, and the play image otherwise.
     */
    public void setPlayState(boolean isPlaying) {
        int resid = isPlaying ?
                R.drawable.durec_media_controller_pause_selector : R.drawable.durec_media_controller_play_selector;
        pauseButton.setImageResource(resid);
    }

    public void setOnInfoClickListener(OnClickListener listener) {
        // GONE, not INVISIBLE, so the layout closes the gap when a button has no action.
        infoButton.setVisibility(listener == null ? GONE : VISIBLE);
        infoButton.setOnClickListener(listener);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        // A null listener both hides the button and clears its click handler.
        backButton.setVisibility(listener == null ? GONE : VISIBLE);
        backButton.setOnClickListener(listener);
    }

    public void setOnCutClickListener(OnClickListener listener) {
        cutButton.setVisibility(listener == null ? GONE : VISIBLE);
        cutButton.setOnClickListener(listener);
    }

    public void setOnShareClickListener(OnClickListener listener) {
        shareButton.setVisibility(listener == null ? GONE : VISIBLE);
        shareButton.setOnClickListener(listener);
    }

    public void setOnDeleteClickListener(OnClickListener listener) {
        deleteButton.setVisibility(listener == null ? GONE : VISIBLE);
        deleteButton.setOnClickListener(listener);
    }

    /**
     * Widened to public so code outside the class can reach the play button directly.
     */
    @Override
    public ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    public TextView getTotalTimeTextView() {
        return totalTimeTextView;
    }

    @Override
    public TextView getPlayTimeTextView() {
        return playTimeTextView;
    }

    @Override
    public SeekBar getProgressSeekBar() {
        return progressSeekBar;
    }

}
