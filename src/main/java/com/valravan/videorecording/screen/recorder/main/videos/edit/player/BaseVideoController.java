/*
 * Abstract media-controller view that lets each subclass supply its own widgets. Every constructor
 * leads into the three-argument one, which calls initViews() right after the superclass
 * constructor. Subclasses build their views in initViews(), and the abstract getters then hand
 * those views to the base controller. Only the pause-click wiring is implemented here.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.player.controller.MediaControllerBase;

public abstract class BaseVideoController extends MediaControllerBase {
    public BaseVideoController(Context context) {
        this(context, null);
    }

    public BaseVideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initViews() runs during construction, so subclass field initializers run after it and
        // would overwrite what it assigned; subclass view fields must be declared without
        // initializers.
        initViews();
    }

    @Override
    protected abstract boolean showsTenths();

    protected abstract void initViews();

    @Override
    protected abstract ImageView getPauseButton();

    @Override
    protected abstract TextView getTotalTimeTextView();

    @Override
    protected abstract TextView getPlayTimeTextView();

    @Override
    protected abstract SeekBar getProgressSeekBar();

    protected abstract void setPlayState(boolean isPlaying);

    @Override
    public void setOnPauseClickListener(View.OnClickListener listener) {
        // A subclass may return null here, in which case the listener is dropped without notice.
        ImageView pauseBtn = getPauseButton();
        if (pauseBtn != null) {
            pauseBtn.setOnClickListener(listener);
        }
    }
}
