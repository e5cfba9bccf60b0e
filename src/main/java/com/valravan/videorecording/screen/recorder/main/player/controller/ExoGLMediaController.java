/*
 * Controller variant that builds its own children by inflating a layout into itself during
 * construction. It then looks up the play button, seek bar and both time labels and passes them to
 * MediaControllerBase through its getters. Times are shown with tenths of a second. setPlayState
 * swaps the button image between play and pause.
 */
package com.valravan.videorecording.screen.recorder.main.player.controller;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ExoGLMediaController extends MediaControllerBase {

    private ImageView pauseButton;

    private SeekBar progressSeekBar;

    private TextView totalTimeTextView;

    private TextView playTimeTextView;

    public ExoGLMediaController(Context context) {
        this(context, null);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Views are looked up in the constructor, so the getters and setPlayState work as soon as
        // the object exists.
        initViews();
    }

    private void initViews() {
        // Uses the base class's context field, which the base constructor has already set; with
        // this as root, the layout's views become children of this controller.
        inflate(context, com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_exo_gl_media_controller, this);

        pauseButton = (ImageView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.exo_gl_controller_play_btn);

        progressSeekBar = (SeekBar) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.exo_gl_controller_progress);

        playTimeTextView = (TextView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.exo_gl_controller_cur_time);

        totalTimeTextView = (TextView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.exo_gl_controller_total_time);

    }

    @Override
    protected boolean showsTenths() {
        return true;
    }

    /**
     * While playing, the button shows the pause image, and the play image otherwise.
     */
    public void setPlayState(boolean isPlaying) {
        int resid = isPlaying ?
                com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_video_edit_controller_pause_selector
                : com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_video_edit_controller_play_selector;
        pauseButton.setImageResource(resid);
    }

    @Override
    protected ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeTextView;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeTextView;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressSeekBar;
    }
}
