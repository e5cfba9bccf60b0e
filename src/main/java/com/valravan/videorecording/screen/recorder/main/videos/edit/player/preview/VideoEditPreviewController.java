/*
 * Playback controls for the video-edit preview: a play/pause button, a progress seek bar, current
 * and total time labels, plus back, save and info buttons. initViews inflates the controller
 * layout into this view and caches each child. The overridden getters hand the playback widgets to
 * BaseVideoController. The extra back, save and info getters let the owning player attach click
 * listeners and change the save button.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.player.BaseVideoController;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VideoEditPreviewController extends BaseVideoController {

    private ImageView backButton;
    private TextView saveButton;
    private ImageView pauseButton;
    private SeekBar progressSeekBar;
    private TextView playTimeTextView;
    private TextView totalTimeTextView;
    private ImageView infoButton;

    public VideoEditPreviewController(Context context) {
        this(context, null);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Inflates into this view itself, so the children found below belong to it. Every getter
        // in this class returns null until this has run.
        inflate(context, R.layout.durec_video_edit_preview_controller_layout, this);
        backButton = (ImageView) findViewById(R.id.media_controller_back);
        saveButton = (TextView) findViewById(R.id.media_controller_save);
        pauseButton = (ImageView) findViewById(R.id.media_controller_pause);
        progressSeekBar = (SeekBar) findViewById(R.id.media_controller_progress);
        playTimeTextView = (TextView) findViewById(R.id.media_controller_cur_time);
        totalTimeTextView = (TextView) findViewById(R.id.media_controller_total_time);
        infoButton = (ImageView) findViewById(R.id.media_controller_info);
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

    @Override
    protected boolean showsTenths() {
        return true;
    }

    /**
     * These three getters are not overrides; they let VideoEditPreviewPlayer reach the buttons
     * that BaseVideoController does not manage.
     */
    protected ImageView getBackButton() {
        return backButton;
    }

    protected TextView getSaveButton() {
        return saveButton;
    }

    protected ImageView getInfoButton() {
        return infoButton;
    }

    @Override
    public void setPlayState(boolean playing) {
        pauseButton.setImageResource(playing ? R.drawable.durec_media_controller_pause_selector
                : R.drawable.durec_media_controller_play_selector);
    }

}
