/*
 * Wraps a DuVideoView and a MediaController seek bar in one auto-hiding player view.
 * onFinishInflate finds both children by id and installs internal prepared, completion, info and
 * error handlers; each does its own controller work (seek bar maximum, showing or hiding the
 * controls, updating playbackState) and then forwards to the single external listener stored by
 * the public setters. playbackState is an int held by the base class: start sets it to 2,
 * completion sets 3, and a seek after completion moves 3 to 4; start, seekTo, getCurrentPosition,
 * isPlaying and isPaused all read it. Setters that touch the children only work after
 * onFinishInflate has run.
 */
package com.valravan.videorecording.screen.recorder.main.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.valravan.videorecording.screen.recorder.main.player.controller.MediaController;
import com.valravan.videorecording.screen.recorder.media.d.FileTimeStamper;
import com.valravan.videorecording.screen.recorder.media.util.EncoderCapabilityUtil;
import com.valravan.videorecording.screen.recorder.media.util.Size;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class LocalVideoPlayer extends AutoHideControllerView {
    private DuVideoView videoView;
    private MediaController mediaController;
    private String videoPath;
    private Uri videoUri;

    /**
     * External listeners, one per kind; each setter replaces the previous one, and they are called
     * only after the internal handlers below have done their own work.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnInfoListener infoListener;
    private DuVideoView.ErrorListener errorListener;

    public LocalVideoPlayer(Context context) {
        this(context, null);
    }

    public LocalVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private MediaPlayer.OnPreparedListener onPreparedHandler = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.info("LocalVideoPlayer", "onPrepared");
            if (mediaController != null) {
                // The seek bar range is the media duration in milliseconds, so seek bar progress
                // and seekTo positions share one unit.
                mediaController.setMax(mp.getDuration());
            }
            showDefault();
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        }
    };

    private MediaPlayer.OnInfoListener onInfoHandler = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.info("LocalVideoPlayer", "onInfo: what=" + what + " extra=" + extra);
            showDefault();
            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }
            // Returning false leaves the info event unhandled by this view.
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionHandler = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.info("LocalVideoPlayer", "onCompletion");
            // State 3 makes getCurrentPosition report the full duration and makes the next start
            // rewind to 0.
            playbackState = 3;
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        }
    };

    private DuVideoView.ErrorListener onErrorHandler = new DuVideoView.ErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra, String message) {
            Logger.info("LocalVideoPlayer", "onError");
            // Controls are hidden on error; the external listener decides what the user sees.
            hideIfVisible();
            if (errorListener != null) {
                errorListener.onError(mp, what, extra, message);
            }
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles the controls, so one tap flips visibility once rather than once
        // per move or up event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (visible) {
                hideIfVisible();
            } else {
                showDefault();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain these two ids; without them the casts or listener calls here
        // fail and every later call on videoView or mediaController would too.
        videoView = (DuVideoView) findViewById(R.id.local_player_video_view);
        videoView.setOnPreparedListener(onPreparedHandler);
        videoView.setOnCompletionListener(onCompletionHandler);
        videoView.setOnInfoListener(onInfoHandler);
        videoView.setOnErrorListener(onErrorHandler);

        mediaController = (MediaController) findViewById(R.id.local_player_controller);
        mediaController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                show(0);
                // While the user drags, updateSuppressed is set and pending handler messages with
                // code 2 are removed, so automatic updates do not fight the drag.
                updateSuppressed = true;
                handler.removeMessages(2);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                // Progress set by code (for example through updateProgress) arrives with fromuser
                // false and is ignored, otherwise each refresh would trigger another seek.
                if (!fromuser) {
                    return;
                }

                seekTo(progress);
                refreshProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb clears the suppression and returns the controls to their
                // default timed display.
                updateSuppressed = false;
                showDefault();
            }
        });
    }

    private Map<String, String> getVideoMetaData() {
        Map<String, String> info = EncoderCapabilityUtil.getVideoMetadata(videoPath);
        try {
            FileTimeStamper fileTimeStamper = FileTimeStamper.read(new File(videoPath));
            if (fileTimeStamper != null) {
                String brokenFileName = fileTimeStamper.getObfuscatedFileName();
                if (!TextUtils.isEmpty(brokenFileName)) {
                    info.put("oriBrokenFileName", brokenFileName);
                }
                Size size = fileTimeStamper.getFrSize();
                if (size != null) {
                    info.put("firstRepairSize", size.toString());
                }
                size = fileTimeStamper.getLrSize();
                if (size != null) {
                    info.put("lastRepairSize", size.toString());
                }
                info.put("firstRepairFrameRate", fileTimeStamper.getFrameRate() + "");
                info.put("recordMode", fileTimeStamper.getRecommend() <= 0 ? "advanced" : "basic");
            }
        } catch (Exception e) {
        }
        return info;
    }

    public void setVideoPath(String path) {
        // Null or empty paths are ignored and the previous source stays in place.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        videoPath = path;
        videoView.setVideoPath(path);
    }

    public void setVideoURI(Uri uri) {
        if (uri == null) {
            return;
        }

        videoUri = uri;
        videoView.setVideoURI(uri);
    }

    /**
     * Unless playback is already running or a seek followed completion, start rewinds to 0 first.
     * A resume after pause or completion therefore replays from the beginning, while a seek made
     * after completion is kept.
     * The controls show for 3000 ms.
     */
    protected void start() {
        // State 2 (already started) and 4 (seek after completion) skip the rewind; for example
        // after completion (3) a start replays from 0, but seeking to 5000 after completion (4)
        // starts from 5000.
        if (playbackState != 2 && playbackState != 4) {
            seekTo(0);
        }
        videoView.start();
        show(3000);
        playbackState = 2;
    }

    protected void pause() {
        videoView.pause();
        // playbackState is left as it is, so after this pause it is still 2 and a following start
        // resumes without rewinding.
        show(0);
    }

    protected void seekTo(int pos) {
        videoView.seekTo(pos);
        // Only a seek after completion changes the state; seeks during normal play leave 2
        // untouched.
        if (playbackState == 3) {
            playbackState = 4;
        }
    }

    protected int getCurrentPosition() {
        int currentPos = videoView.getCurrentPosition();
        // After completion the position is pinned to the duration, so for a 60000 ms video the bar
        // shows 60000 even if the player reports a little less.
        return playbackState == 3 ? getDuration() : currentPos;
    }

    protected int getDuration() {
        return videoView.getDuration();
    }

    protected int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    public void stop() {
        // Pausing before release stops output first; the view cannot play again after release.
        videoView.pause();
        videoView.release();
    }

    @Override
    protected boolean isPlaying() {
        // Both conditions must hold: the view playing and state 2, so playback reported by the
        // view after completion (3) or a post-completion seek (4) does not count.
        return videoView.isPlaying() && playbackState == 2;
    }

    public boolean isPaused() {
        // Not the negation of isPlaying: after pause the view is stopped but the state is still 2,
        // so isPlaying and isPaused are both false.
        return !videoView.isPlaying() && playbackState != 2;
    }

    @Override
    protected void refreshProgress() {
        int currentPos = getCurrentPosition();
        int duration = getDuration();
        int bufferPercentage = getBufferPercentage();
        // Position, duration and buffer percentage are read fresh on each call and passed together
        // so the controller draws one consistent snapshot.
        mediaController.updateProgress(currentPos, duration, bufferPercentage);
    }

    @Override
    protected void updateControls() {
        // The play or pause icon follows isPlaying, which includes the playbackState check.
        mediaController.setPlayState(isPlaying());
    }

    @Override
    protected View getMediaController() {
        return mediaController;
    }

    @Override
    protected void fadeIn() {
        super.fadeIn();
        if (visibilityListener != null) {
            // PlayerActivity receives VISIBLE here and shows the system bars; fadeOut sends
            // INVISIBLE, which hides them.
            visibilityListener.onVisibilityChanged(VISIBLE);
        }
    }

    @Override
    protected void fadeOut() {
        super.fadeOut();
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(INVISIBLE);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        infoListener = l;
    }

    public void setOnErrorListener(DuVideoView.ErrorListener l) {
        errorListener = l;
    }

    public void setOnBackClickListener(View.OnClickListener l) {
        // The click setters forward straight to the controller, so they need onFinishInflate to
        // have set mediaController.
        mediaController.setOnBackClickListener(l);
    }

    public void setOnCutClickListener(View.OnClickListener l) {
        mediaController.setOnCutClickListener(l);
    }

    public void setOnShareClickListener(View.OnClickListener l) {
        mediaController.setOnShareClickListener(l);
    }

    public void setOnDeleteClickListener(View.OnClickListener l) {
        mediaController.setOnDeleteClickListener(l);
    }

    public void setOnPauseClickListener(View.OnClickListener l) {
        mediaController.setOnPauseClickListener(l);
    }
}
