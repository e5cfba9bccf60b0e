/*
 * Concrete controller for the video-edit screen. initViews inflates its layout into this view and
 * keeps the play button, seek bar, time labels and full-screen button, which the overridden
 * getters hand to the base controller. Time labels show tenths. The play state is shown by
 * swapping the pause button's image, and the full-screen button can be hidden or handed out so a
 * click listener can be attached.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VideoEditController extends BaseVideoController {
    /**
     * These fields are assigned in initViews(), which runs during the superclass constructor;
     * giving them initializers would reset them to null afterwards.
     */
    private ImageView pauseButton;
    private TextView playTimeText;
    private TextView totalTimeText;
    private SeekBar progressBar;
    private ImageView fullScreenButton;

    public VideoEditController(Context context) {
        this(context, null);
    }

    public VideoEditController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean showsTenths() {
        return true;
    }

    @Override
    protected void initViews() {
        // The layout is attached to this view, so the findViewById calls below search inside it;
        // an id missing from the layout leaves its field null, and later calls such as
        // setPlayState would then throw.
        View.inflate(context, R.layout.durec_video_edit_controller, this);
        pauseButton = (ImageView) findViewById(R.id.edit_media_controller_play_btn);
        progressBar = (SeekBar) findViewById(R.id.edit_media_controller_progress);
        playTimeText = (TextView) findViewById(R.id.edit_media_controller_cur_time);
        totalTimeText = (TextView) findViewById(R.id.edit_media_controller_total_time);
        fullScreenButton = (ImageView) findViewById(R.id.edit_media_controller_full_screen);
    }

    @Override
    protected ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeText;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeText;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

    @Override
    public void setPlayState(boolean isPlaying) {
        pauseButton.setImageResource(isPlaying
                ? R.drawable.durec_video_edit_controller_pause_selector
                : R.drawable.durec_video_edit_controller_play_selector);
    }

    public void setFullScreenVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes up no space in the layout.
        fullScreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public ImageView getFullScreenButton() {
        return fullScreenButton;
    }
}
