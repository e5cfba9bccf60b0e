/*
 * Combines a DuExoGLVideoView and an ExoGLMediaController, both inflated from one layout, into a
 * player whose controller is shown and hidden through the AutoHideControllerView base. The inner
 * view's prepared, completion, size, view-size and error callbacks pass through private handlers
 * that update the controller and then forward to the listeners set here. The seek bar seeks the
 * video on each user move and holds back progress updates while it is dragged. Completion sets
 * playbackState to 3, which makes getCurrentPosition report the full duration until a seek changes
 * it.
 */
package com.valravan.videorecording.screen.recorder.main.player.exo;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.valravan.videorecording.screen.recorder.main.player.AutoHideControllerView;
import com.valravan.videorecording.screen.recorder.main.player.controller.ExoGLMediaController;

public class ExoGLVideoPlayer extends AutoHideControllerView {
    protected ExoMediaPlayer.OnPreparedListener preparedListener;
    protected ExoMediaPlayer.OnCompletionListener completionListener;
    protected ExoMediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    protected DuExoGLVideoView.ViewSizeListener viewSizeListener;
    protected ExoMediaPlayer.OnErrorListener errorListener;
    protected View.OnClickListener playClickListener;
    private DuExoGLVideoView videoView;
    private ExoGLMediaController controller;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private boolean autoPlay;

    /**
     * The seek bar range is set to the duration and the controller revealed before the user
     * listener runs; autoPlay starts playback last.
     */
    private ExoMediaPlayer.OnPreparedListener preparedHandler = new ExoMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(ExoMediaPlayer player) {
            if (controller != null) {
                controller.setMax((int) player.getDuration());
                controller.setVisibility(View.VISIBLE);
            }
            show(0);
            if (preparedListener != null) {
                preparedListener.onPrepared(player);
            }
            if (autoPlay) {
                start();
            }
        }
    };

    private ExoMediaPlayer.OnCompletionListener completionHandler = new ExoMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(ExoMediaPlayer player) {
            // The state is set before the listener runs, so the listener already sees
            // getCurrentPosition equal to the duration.
            playbackState = 3;
            if (completionListener != null) {
                completionListener.onCompletion(player);
            }
        }
    };

    private ExoMediaPlayer.OnVideoSizeChangedListener sizeHandler = new ExoMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoMediaPlayer player, int width, int height, int unappliedRotation, float pixelAspect) {
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(player, width, height, unappliedRotation, pixelAspect);
            }
        }
    };

    private DuExoGLVideoView.ViewSizeListener viewSizeHandler = new DuExoGLVideoView.ViewSizeListener() {

        @Override
        public void onSizeChanged(int width, int height) {
            if (viewSizeListener != null) {
                viewSizeListener.onSizeChanged(width, height);
            }
        }
    };

    private ExoMediaPlayer.OnErrorListener errorHandler = new ExoMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(ExoMediaPlayer player, Exception e) {
            // Returns false when no listener is set or the listener declines, which leaves
            // DuExoGLVideoView to show its own error dialog.
            return errorListener != null && errorListener.onError(player, e);
        }
    };

    public ExoGLVideoPlayer(Context context) {
        this(context, null);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        inflate(getContext(), com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_exo_gl_video_player, this);

        // The handlers are registered before any source is set, so they also receive the first
        // prepare.
        videoView = (DuExoGLVideoView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.local_player_video_view);
        videoView.setOnPreparedListener(preparedHandler);
        videoView.setOnCompletionListener(completionHandler);
        videoView.setOnVideoSizeChangedListener(sizeHandler);
        videoView.setOnVideoViewSizeChangedListener(viewSizeHandler);
        videoView.setOnErrorListener(errorHandler);

        controller = (ExoGLMediaController) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.local_player_controller);
        controller.setOnPauseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the inherited fade animator is running or absent.
                if (fadeAnimator != null && !fadeAnimator.isRunning() && playClickListener != null) {
                    playClickListener.onClick(v);
                }
            }
        });

        controller.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set from code arrives with fromUser false
                // and does not loop back into a seek.
                if (fromUser) {
                    seekToPosition(progress);
                }

                if (seekBarListener != null) {
                    seekBarListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                show(0);
                // While dragging, automatic progress updates are suppressed and pending handler
                // messages with what 2 are dropped.
                updateSuppressed = true;
                handler.removeMessages(2);

                if (seekBarListener != null) {
                    seekBarListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSuppressed = false;
                // After a drag, the controller gets a 3000 timeout while playing and 0 otherwise.
                show(isPlaying() ? 3000 : 0);

                if (seekBarListener != null) {
                    seekBarListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public void setVideoPath(String path) {
        // A null or empty path is ignored and the current source is kept.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoView.setVideoPath(path);
    }

    /**
     * Whether playback starts by itself once the video is loaded; off unless set.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Shows the finished state: the play button, and the controller until the next touch.
     */
    public void handleCompletion() {
        updateControls();
        show(0);
    }

    public void start() {
        // The state is set before starting, which clears a completed state of 3.
        playbackState = 2;
        videoView.start();
        showDefault();
    }

    public void pause() {
        videoView.pause();
        show(0);
    }

    public void stop() {
        // Pending handler messages with what 2 are removed before pausing and releasing; the inner
        // view keeps its source, so resetPlayer can reopen it.
        handler.removeMessages(2);
        videoView.pause();
        videoView.release();
    }

    public void resetPlayer() {
        // The pause after the reload records playWhenReady as false, so the reopened player does
        // not start when prepared.
        videoView.reload();
        videoView.pause();
    }

    public int getCurrentPosition() {
        int currentPostion = videoView.getCurrentPosition();
        // After completion the full duration is reported, so the progress bar ends at its maximum.
        if (playbackState == 3)
            return getDuration();

        return currentPostion;
    }

    @Override
    protected int getUpdatePlayTime() {
        return 20;
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public void seekToPosition(int pos) {
        videoView.seekTo(pos);

        // A seek after completion moves the state from 3 to 4, so the position is read from the
        // video again, and the progress bar refreshes immediately.
        if (playbackState == 3) {
            playbackState = 4;
        }
        refreshProgress();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    protected void refreshProgress() {
        // Progress, duration and buffer percentage are read together so the controller redraws
        // them as one update.
        int pos = getCurrentPosition();
        int duration = getDuration();
        int bufferPercent = videoView.getBufferPercentage();
        controller.updateProgress(pos, duration, bufferPercent);
    }

    @Override
    public void updateControls() {
        controller.setPlayState(isPlaying());
    }

    @Override
    protected View getMediaController() {
        return controller;
    }

    public void setOnPreparedListener(ExoMediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnCompletionListener(ExoMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnVideoSizeChangedListener(ExoMediaPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeListener = listener;
    }

    public void setOnVideoViewSizeChangedListener(DuExoGLVideoView.ViewSizeListener listener) {
        this.viewSizeListener = listener;
    }

    public void setOnErrorListener(ExoMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnPlayBtnClickListener(View.OnClickListener listener) {
        this.playClickListener = listener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.seekBarListener = listener;
    }
}
