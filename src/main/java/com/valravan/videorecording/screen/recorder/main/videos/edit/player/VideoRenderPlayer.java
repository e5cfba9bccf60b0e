/*
 * Drives an edit preview in which one GL video view plays a source video with its edits (trim,
 * removed middle part, speed), optionally wrapped by intro and outro sections that share one seek
 * bar. Edit info and render flags come in from outside, and the flags must be set before
 * setVideoEditPlayerInfo and before the player is prepared, because every position mapping reads
 * them. On prepare, the edit info is applied: the edited length is computed and the seek bar max
 * is set, a chain of seek listeners is installed, and each renderer is attached to the project.
 * From then on, refreshProgress maps raw player positions to edited progress, adds the intro and
 * outro positions and pushes the result to the controller. Seek bar changes go the other way, from
 * combined progress to a section, then to an edited position, then to an original-timeline seek.
 * Subclasses supply the layout and the controller view.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.valravan.videorecording.screen.recorder.main.player.AutoHideControllerView;
import com.valravan.videorecording.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroTemplateContainer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.timer.HandlerProgressTimer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.timer.ProgressTimer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.BackgroundRenderer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.BaseRenderer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.BgmRenderer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.CropRenderer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.PictureRenderer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.PositionRenderer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.SubtitleRenderer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.ViewSizeRenderer;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VideoRenderPlayer extends AutoHideControllerView {
    /**
     * Source of every raw position and duration; its callbacks go to the forwarding listener
     * fields below, so outside listeners can be added at any time.
     */
    private DuExoGLVideoView videoView;
    private IntroOutroTemplateContainer introOutroContainer;
    private FrameLayout bgContainer, videoViewPanel;
    private FrameLayout overlayContainer;
    private View videoViewContainer;

    /**
     * The video section is the anonymous timer installed by the constructor and works in
     * edited-progress units; the intro and outro sections are handler timers set from outside and
     * stay null when unused.
     */
    private ProgressTimer videoSection;
    private ProgressTimer introSection;
    private ProgressTimer outroSection;

    /**
     * Combined progress asked for by seekSectionsTo while the duration was still unknown; -1 means
     * none, and onPrepared replays it once.
     */
    private int pendingSeekPosition = -1;

    /**
     * Measured once in onLayout and -1 until then; updateLayout does nothing while either one is
     * zero or less, and refresh() sets both back to -1 to force a new measurement.
     */
    private int viewWidth = -1, viewHeight = -1;
    /**
     * Picks a 9:16 panel instead of 16:9 when templates exist; it comes from the intro info's
     * enabled flag, or from the outro's when there is no intro info.
     */
    private boolean isPortrait = false;

    /**
     * Order matters here: the edit info is applied and the renderers attached first, so that the
     * seek bar max and seek listeners exist before the pending seek is replayed and before outside
     * prepared listeners run.
     */
    private ExoMediaPlayer.OnPreparedListener preparedListener = new ExoMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(ExoMediaPlayer mp) {
            Logger.info("VideoRenderPlayer", "prepare");
            if (renderInfo != null) {
                VideoEditPlayerInfo project = renderInfo;
                applyEditInfo(project);
                for (String renderName : renderers.keySet()) {
                    BaseRenderer renderer = renderers.get(renderName);
                    renderer.attachProject(project);
                }
            }
            // seekSectionsTo moves each section, and through the video section's setPosition the
            // real player too; clearing the field afterwards makes the replay happen only once.
            if (pendingSeekPosition >= 0) {
                seekSectionsTo(pendingSeekPosition);
                pendingSeekPosition = -1;
            }

            showDefault();

            if (preparedListeners != null) {
                for (ExoMediaPlayer.OnPreparedListener preparedListener : preparedListeners) {
                    preparedListener.onPrepared(mp);
                }
            }
        }
    };
    /**
     * Completion goes through handleCompletion, which drops repeats and advances the intro and
     * outro before listeners hear of it.
     */
    private ExoMediaPlayer.OnCompletionListener completionListener = new ExoMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(ExoMediaPlayer mp) {
            handleCompletion(mp);
        }
    };
    private ExoMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new ExoMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoMediaPlayer mp, int width, int height, int unAppliedRotationDegrees, float pixelWidthHeightRatio) {
            if (sizeChangedListeners != null) {
                for (ExoMediaPlayer.OnVideoSizeChangedListener sizeChangedListener : sizeChangedListeners) {
                    sizeChangedListener.onVideoSizeChanged(mp, width, height, unAppliedRotationDegrees, pixelWidthHeightRatio);
                }
            }
        }
    };
    private DuExoGLVideoView.ViewSizeListener viewSizeListener = new DuExoGLVideoView.ViewSizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            Logger.info("VideoRenderPlayer", "video view size:" + width + "*" + height);
            if (viewSizeListeners != null) {
                for (DuExoGLVideoView.ViewSizeListener sizeListener : viewSizeListeners) {
                    sizeListener.onSizeChanged(width, height);
                }
            }
        }
    };
    /**
     * Every registered listener is called even after one has handled the error, and the result is
     * true if any returned true; for example, false, true, false gives true.
     */
    private ExoMediaPlayer.OnErrorListener errorListener = new ExoMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(ExoMediaPlayer mp, Exception ex) {
            boolean handled = false;
            if (errorListeners != null) {
                for (ExoMediaPlayer.OnErrorListener errorListener : errorListeners) {
                    boolean hdl = errorListener.onError(mp, ex);
                    if (!handled) {
                        handled = hdl;
                    }
                }
            }
            return handled;
        }
    };
    private ExoMediaPlayer.OnStateChangedListener stateListener = new ExoMediaPlayer.OnStateChangedListener() {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState, int oldState) {
            if (stateListeners != null) {
                for (ExoMediaPlayer.OnStateChangedListener stateListener : stateListeners) {
                    stateListener.onStateChanged(playWhenReady, playbackState, oldState);
                }
            }
        }
    };
    private ExoMediaPlayer.OnRenderedToSurfaceListener renderedListener = new ExoMediaPlayer.OnRenderedToSurfaceListener() {
        @Override
        public void onRenderedToSurface() {
            if (renderedListeners != null) {
                for (ExoMediaPlayer.OnRenderedToSurfaceListener renderedListener : renderedListeners) {
                    renderedListener.onRenderedToSurface();
                }
            }
        }
    };

    /**
     * Each add method below skips a listener already present by equals, and the forwarders call
     * them in the order added.
     */
    protected List<ExoMediaPlayer.OnStateChangedListener> stateListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.OnPreparedListener> preparedListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.OnCompletionListener> completionListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.OnVideoSizeChangedListener> sizeChangedListeners = new ArrayList<>();
    protected List<DuExoGLVideoView.ViewSizeListener> viewSizeListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.OnErrorListener> errorListeners = new ArrayList<>();
    protected List<ExoMediaPlayer.OnRenderedToSurfaceListener> renderedListeners = new ArrayList<>();

    /**
     * Progress listeners get original-timeline positions and the raw duration, not edited
     * progress.
     */
    public List<OnProgressUpdateListener> progressListeners = new ArrayList<>();
    public List<OnOverlayLayoutChangeListener> layoutListeners = new ArrayList<>();

    /**
     * Built by the subclass in the constructor; it receives the combined intro, video and outro
     * progress and max.
     */
    protected BaseVideoController mediaController;
    /**
     * Null until setVideoEditPlayerInfo; start() and refreshProgress do nothing while it is null.
     */
    private VideoEditPlayerInfo renderInfo;
    /**
     * Outside seek listener, called after the internal handling with positions already mapped back
     * to the original timeline; it is read at callback time, so setting it after prepare still
     * works.
     */
    private SeekBar.OnSeekBarChangeListener userSeekListener;
    /**
     * Edited video length from applyEditInfo, 0 before the first prepare; setMax adds the section
     * lengths on top of it.
     */
    private int totalDuration;

    private SpeedMapper speedMapper;
    private Map<String, BaseRenderer> renderers;

    /**
     * Bit mask of enabled edits; the code reads 2 as trim, 4 as removed middle part, 8 as speed
     * and 16 as intro/outro.
     */
    private int renderFlags = 0;

    /**
     * The controller view that a preview shows while playing and hides while paused: this player.
     */
    protected final AutoHideControllerView autoHideView = this;

    public VideoRenderPlayer(Context context) {
        this(context, null);
    }

    public VideoRenderPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * inflateLayout must run before bindViews, whose findViewById calls need its views;
     * createMediaController runs after both. Both abstract methods run from this constructor,
     * before the subclass's own field initializers.
     */
    public VideoRenderPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        speedMapper = new SpeedMapper();
        renderers = new HashMap<>();
        inflateLayout();
        bindViews();
        setupRenderers();

        mediaController = createMediaController();
        mediaController.setOnPauseClickListener(new PlayPauseClickListener());

        // Adapts the video to the section interface: setPosition seeks by edited progress,
        // getDuration is the edited length, and stop() goes to stopAll, which releases the player
        // and renderers. setListener ignores its argument, so this section never reports progress
        // or finishing; the video's end shows up through completion or refreshProgress instead.
        setVideoSection(new ProgressTimer() {
            @Override
            public void setPosition(int duration) {
                seekToProgress(duration);
            }

            @Override
            public int getDuration() {
                return getMaxProgress();
            }

            @Override
            public int getPosition() {
                return getProgress();
            }

            @Override
            public void setListener(TimerListener listener) {
            }

            @Override
            public void start() {
                startVideo();
            }

            @Override
            public void pause() {
                pauseVideo();
            }

            @Override
            public void stop() {
                stopAll();
            }

            @Override
            public boolean isPlaying() {
                return isVideoPlaying();
            }
        });
    }

    /**
     * Must not return null, since the constructor sets the pause listener on the result right
     * away.
     */
    protected abstract BaseVideoController createMediaController();

    /**
     * Must inflate views carrying every id that bindViews, onLayout and updateLayout look up.
     */
    protected abstract void inflateLayout();

    /**
     * The keys here are the names enableRenderers looks up; the map built in the constructor is
     * replaced by this one.
     */
    private void setupRenderers() {
        renderers = new HashMap<>();
        renderers.put("CropRender", new CropRenderer(this));
        renderers.put("RotateRender", new PositionRenderer(this));
        renderers.put("BackgroundRender", new BackgroundRenderer(this));
        renderers.put("BGMRender", new BgmRenderer(this));
        renderers.put("PictureRender", new PictureRenderer(this));
        renderers.put("SubtitleRender", new SubtitleRenderer(this));
        renderers.put("WaterMarkRender", new ViewSizeRenderer(this));

        // With the speed flag set, playback speed is set again on every progress update from the
        // speed point at the current raw position.
        addProgressListener(new OnProgressUpdateListener() {
            @Override
            public void onProgressUpdated(int position, int duration) {
                // flag 8: speed editing
                if (hasRenderFlag(8)) {
                    float speed = speedMapper.getSpeedAt(position);
                    setPlaybackSpeed(speed);
                }
            }
        });
    }

    /**
     * Unknown names are skipped, and this only enables renderers, never disables them.
     */
    public void enableRenderers(String... names) {
        for (String name : names) {
            BaseRenderer renderer = renderers.get(name);
            if (renderer != null) {
                renderer.setEnabled(true);
            }
        }
    }

    /**
     * Every player callback is wired to a forwarding field, so later add calls need no rebinding.
     */
    private void bindViews() {
        videoViewPanel = findViewById(R.id.video_view_panel);
        videoViewContainer = findViewById(R.id.video_view_container);
        bgContainer = findViewById(R.id.durec_video_bg_container);
        overlayContainer = findViewById(R.id.overlay_container);

        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnVideoSizeChangedListener(sizeChangedListener);
        videoView.setOnVideoViewSizeChangedListener(viewSizeListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnStateChangedListener(stateListener);
        videoView.setOnRenderedToSurfaceListener(renderedListener);

        overlayContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layout passes that leave the overlay's bounds unchanged are not forwarded.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    if (layoutListeners != null) {
                        for (OnOverlayLayoutChangeListener l : layoutListeners) {
                            l.onOverlayLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                        }
                    }
                }
            }
        });
        introOutroContainer = findViewById(R.id.intro_outro_container);
    }

    /**
     * A null or empty path is ignored, and the current source stays.
     */
    public void setVideoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoView.setVideoPath(path);
    }

    /**
     * Any previous background is removed first; null hides the container. updateLayout then runs
     * because a background switches the video container to a 16:9 box.
     */
    public void setBackgroundView(View v) {
        bgContainer.removeAllViews();
        if (v == null) {
            bgContainer.setVisibility(GONE);
        } else {
            bgContainer.addView(v);
            bgContainer.setVisibility(VISIBLE);
        }
        updateLayout();
    }

    public void setPlaybackSpeed(float speed) {
        videoView.setPlaybackSpeed(speed);
    }

    public void setVolume(float volume) {
        videoView.setVolume(volume);
    }

    public void setCropRect(RectF cropRect) {
        videoView.setVideoRect(cropRect, true);
    }

    public RectF getRectAt(int degree) {
        return getRect(degree, false);
    }

    public RectF getRect(int degree, boolean withCropViewport) {
        return videoView.applyRotation(degree, withCropViewport);
    }

    /**
     * Requires edit info; it resumes whichever section the combined position falls in, through
     * updateSectionPlayback.
     */
    public final void start() {
        if (renderInfo == null) {
            return;
        }
        updateSectionPlayback();
        showDefault();
        onPlayStarted();
    }

    /**
     * Plays again from the start of the first section, as the previews do when playback ends.
     */
    public void rewind() {
        seekSectionsTo(0);
        start();
    }

    /**
     * Lays the video out again for the current size, after a rotation for example.
     */
    public void refresh() {
        // onLayout remeasures only while a size is zero or less, so clearing both makes the next
        // layout pass measure again.
        viewWidth = -1;
        viewHeight = -1;
        requestLayout();
    }

    /**
     * Shows the progress and play state again after the sections were moved.
     */
    public void refreshPlayback() {
        refreshProgress();
        updateControls();
    }

    /**
     * Hook called at the end of start(); empty by default.
     */
    protected void onPlayStarted() {
    }

    /**
     * Hook called at the end of pausePlayback; empty by default.
     */
    protected void onPlayPaused() {
    }

    /**
     * Builds one combined position from the sections: intro position plus the clamped video
     * progress, plus the outro position once the video is done. It compares this with the intro
     * end, the video end and the total, and starts the matching section. Example with intro 3000,
     * video 10000 and outro 2000: intro at 3000 and video at 4000 give 7000, which is neither
     * below 3000 nor above 13000, so the video starts.
     */
    private void updateSectionPlayback() {
        if (videoSection == null || videoSection.getDuration() <= 0)
            return;

        int startPosition = 0;
        int checkPosition = 0;
        int videoEndPosition = 0;
        int endPosition = 0;
        int duration = 0;
        boolean videoSegmentCompleted = false;

        if (introSection != null) {
            startPosition += introSection.getPosition();
            checkPosition += introSection.getDuration();
            videoEndPosition += introSection.getDuration();
            endPosition += introSection.getDuration();
        }

        if (videoSection != null) {
            duration = videoSection.getPosition();
            if (duration >= videoSection.getDuration()) {
                duration = videoSection.getDuration();
                videoSegmentCompleted = true;
            }
            startPosition += duration;
            videoEndPosition += videoSection.getDuration();
            endPosition += videoSection.getDuration();
        }

        if (outroSection != null) {
            // A stale outro position counts only after the video has reached its end, so it cannot
            // push a mid-video position into the outro range.
            if (videoSegmentCompleted) {
                startPosition += outroSection.getPosition();
            }
            endPosition += outroSection.getDuration();
        }

        // At or past the total, for example 3000 + 10000 + 2000 = 15000, everything is rewound and
        // playback restarts with the intro, or with the video when there is no intro.
        if (startPosition >= endPosition) {
            if (introSection != null) {
                introSection.setPosition(0);
            }
            if (outroSection != null) {
                outroSection.setPosition(0);
            }
            if (videoSection != null) {
                videoSection.setPosition(0);
            }

            if (introSection != null) {
                introSection.start();
            } else {
                videoSection.start();
            }
            return;
        }

        // Without an intro the check position is 0, so this branch never matches; a position
        // exactly at the video end falls into the final else and plays the video.
        if (startPosition < checkPosition) {
            if (introSection != null) {
                introSection.setPosition(startPosition);
                if (!introSection.isPlaying()) {
                    introSection.start();
                }
                mediaController.setPlayState(introSection.isPlaying());
            }
        } else if (startPosition > videoEndPosition) {
            if (outroSection != null) {
                outroSection.setPosition(startPosition - videoEndPosition);
                if (!outroSection.isPlaying()) {
                    outroSection.start();
                }
                mediaController.setPlayState(outroSection.isPlaying());
            }
        } else {
            startVideo();
        }
    }

    /**
     * Gives the original-timeline position where playback begins. A trim start wins; a removed
     * middle part only moves the start when it begins at 0, so a removal from 0 to 5000 starts
     * playback at 5000.
     */
    private long getStartPosition() {
        long startPosition = 0;
        VideoEditPlayerInfo.TrimInfo trimInfo = hasRenderFlag(2) ? renderInfo.trim : null;
        VideoEditPlayerInfo.RemoveMidInfo removeMidInfo = hasRenderFlag(4) ? renderInfo.removeMid : null;
        if (trimInfo != null) {
            startPosition = trimInfo.startTime;
        } else if (removeMidInfo != null) {
            if (removeMidInfo.startTime == 0) {
                startPosition = removeMidInfo.endTime;
            }
        }
        return startPosition;
    }

    /**
     * The state is set to 2 before the player starts.
     */
    private void startVideo() {
        long startTime = getStartPosition();
        playbackState = 2;
        videoView.start(startTime);
    }

    /**
     * Pauses every section, then runs the onPlayPaused hook.
     */
    public void pausePlayback() {
        pauseSections();
        show(0);
        onPlayPaused();
    }

    /**
     * Intro and outro are paused whether or not they run, while the video section only when it is
     * playing, since its pause reaches the player directly.
     */
    public void pauseSections() {
        if (introSection != null)
            introSection.pause();
        if (outroSection != null)
            outroSection.pause();
        if (videoSection != null && videoSection.isPlaying())
            videoSection.pause();
    }

    private void pauseVideo() {
        videoView.pause();
    }


    /**
     * Stopping the video section goes to stopAll, which also releases the player and all
     * renderers.
     */
    public void stop() {
        stopSections();
        handler.removeMessages(2);
        introOutroContainer.stopProgressTimer();
    }

    private void stopSections() {
        if (introSection != null) {
            introSection.stop();
        }
        if (outroSection != null) {
            outroSection.stop();
        }
        if (videoSection != null) {
            videoSection.stop();
        }
    }

    /**
     * Pauses first so sections and controls show a stopped state, then releases the player and
     * each renderer.
     */
    private void stopAll() {
        pausePlayback();
        videoView.release();
        for (String renderName : renderers.keySet()) {
            BaseRenderer renderer = renderers.get(renderName);
            renderer.release();
        }
    }

    /**
     * The section rewind may be deferred into pendingSeekPosition if the reloaded player has no
     * duration yet.
     */
    public void reset() {
        videoView.reload();
        videoView.pause();
        seekSectionsTo(0);

        if (introOutroContainer != null) {
            introOutroContainer.startProgressTimer();
        }
        showDefault();
    }

    /**
     * Once playback has ended (state 3), the full duration is reported, so progress shows the end
     * even if the player's position stops short of it.
     */
    public int getCurrentPosition() {
        int position = videoView.getCurrentPosition();
        // state 3: playback reached the end
        if (playbackState == 3) {
            position = getDuration();
        }
        return position;
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    /**
     * True while any section runs, not only the video; the play/pause button and the controls rely
     * on this.
     */
    @Override
    public boolean isPlaying() {
        return isAnySectionPlaying();
    }

    private boolean isAnySectionPlaying() {
        boolean playing = false;
        if (videoSection != null) {
            playing |= videoSection.isPlaying();
        }

        if (introSection != null) {
            playing |= introSection.isPlaying();
        }

        if (outroSection != null) {
            playing |= outroSection.isPlaying();
        }
        return playing;
    }

    public boolean isVideoPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Takes an original-timeline position. Seeking away from the end state marks state 4, which
     * keeps handleCompletion and refreshProgress from advancing the intro or starting the outro
     * again.
     */
    public void seekToPosition(int position) {
        videoView.seekTo(position);
        if (playbackState == 3) {
            playbackState = 4;
        }
        refreshProgress();
    }

    /**
     * Converts edited progress back to a player position before seeking.
     */
    public void seekToProgress(int progress) {
        seekToPosition(toVideoPosition(progress));
    }

    /**
     * Spreads combined progress over the sections in order, filling each before the next. With
     * intro 3000, video 10000 and outro 2000, progress 14000 puts the intro at 3000, the video at
     * 10000 and the outro at 1000; progress 2000 puts the intro at 2000 and the rest at 0.
     */
    public void seekSectionsTo(int progress) {
        if (getDuration() <= 0) {
            pendingSeekPosition = progress;
            return;
        }
        int position = progress;
        if (introSection != null) {
            if (position < introSection.getDuration()) {
                introSection.setPosition(position);
                position = 0;
            } else {
                introSection.setPosition(introSection.getDuration());
                position -= introSection.getDuration();
            }
        }
        if (position < videoSection.getDuration()) {
            videoSection.setPosition(position);
            position = 0;
        } else {
            videoSection.setPosition(videoSection.getDuration());
            position -= videoSection.getDuration();
        }
        if (outroSection != null) {
            if (position < outroSection.getDuration()) {
                outroSection.setPosition(position);
            } else {
                outroSection.setPosition(outroSection.getDuration());
            }
        }
    }

    /**
     * Width is taken from this whole view, but height from the video root view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (viewWidth <= 0 || viewHeight <= 0) {
            viewWidth = getWidth();
            viewHeight = findViewById(R.id.video_view_root).getHeight();
            updateLayout();
        }
    }

    /**
     * With templates, the panel gets the largest 16:9 (or 9:16) box that fits. For example, at
     * 1080 by 1500 in landscape the scale is min(1080/16, 1500/9) = 67.5, which gives 1080 by 607.
     * A background puts the video in a 16:9 box as wide as the panel, or as the screen when there
     * are no templates.
     */
    public void updateLayout() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        boolean hasBgView = bgContainer.getVisibility() == View.VISIBLE;
        boolean hasIntroOutro = introOutroContainer.hasTemplates();
        ViewGroup.LayoutParams panelLp = videoViewPanel.getLayoutParams();
        if (hasIntroOutro) {
            int numerator = isPortrait ? 9 : 16;
            int denominator = isPortrait ? 16 : 9;
            float suitScale = Math.min(viewWidth * 1.0F / numerator, 1.0F * viewHeight / denominator);
            panelLp.width = (int) (numerator * suitScale);
            panelLp.height = (int) (denominator * suitScale);
        } else {
            panelLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            panelLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoViewPanel.setLayoutParams(panelLp);
        ViewGroup.LayoutParams lp = videoViewContainer.getLayoutParams();
        if (hasBgView) {
            int width = hasIntroOutro ? panelLp.width : SystemUtils.getScreenWidth(getContext());
            int height = width * 9 / 16;
            lp.width = width;
            lp.height = height;
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoViewContainer.setLayoutParams(lp);
        setOverlayRules(hasBgView);
    }

    /**
     * The cast requires the overlay's parent to be a RelativeLayout. Without a background, the
     * overlay is pinned to the video view's edges; with one, those rules are dropped.
     */
    private void setOverlayRules(boolean hasBgView) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlayContainer.getLayoutParams();
        if (hasBgView) {
            lp.removeRule(RelativeLayout.ALIGN_LEFT);
            lp.removeRule(RelativeLayout.ALIGN_TOP);
            lp.removeRule(RelativeLayout.ALIGN_RIGHT);
            lp.removeRule(RelativeLayout.ALIGN_BOTTOM);
        } else {
            lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.video_view);
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.video_view);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.video_view);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_view);
        }
        overlayContainer.setLayoutParams(lp);
    }

    /**
     * Maps the raw position to edited progress and clamps it to the range from 0 to the edited
     * length. A trimmed clip reaching its edited end is handled as a completion, and a position
     * inside a removed middle part is skipped over; otherwise the controller gets combined
     * progress and the listeners get the raw position.
     */
    @Override
    protected void refreshProgress() {
        int currentPosition = getCurrentPosition();
        int duration = getDuration();
        int percent = videoView.getBufferPercentage();

        if (renderInfo == null) {
            Logger.info("VideoRenderPlayer", "setProgress: mRenderInfo is null ");
            return;
        }

        int editedPosition = getProgressFor(currentPosition, renderInfo);
        int editedDuration = getMaxProgressFor(duration, renderInfo);
        if (editedPosition < 0) {
            editedPosition = 0;
        }
        if (editedPosition >= editedDuration) {
            editedPosition = editedDuration;
        }

        // Trim end: unless the user sought after the end, a waiting outro starts while the video
        // is still playing. Then the video pauses and completion listeners get a null sender.
        if (hasRenderFlag(2)
                && renderInfo.trim != null && editedPosition == editedDuration) {
            if (playbackState != 4) {
                if (outroSection != null && outroSection.getPosition() == 0 && videoSection.isPlaying()) {
                    outroSection.start();
                }
            }
            pauseVideo();
            updateMediaProgress(editedPosition, editedDuration, percent);
            show(0);
            notifyCompletionListeners(null);
            // The edited end is turned back into original time so listeners get the same units as
            // in the normal path.
            notifyProgressListeners((int) TimeTrimUtils.toOriginalTime(renderInfo, editedPosition), duration);
            return;
        } else if (hasRenderFlag(4)) {
            VideoEditPlayerInfo.RemoveMidInfo removeMid = renderInfo.removeMid;
            // jump over the removed middle part
            if (removeMid != null && currentPosition > removeMid.startTime
                    && currentPosition < removeMid.endTime) {
                videoView.seekTo((int) removeMid.endTime);
                if (playbackState == 3) {
                    playbackState = 4;
                }
                notifyProgressListeners(getCurrentPosition(), duration);
                return;
            }
        }

        updateMediaProgress(editedPosition, editedDuration, percent);
        notifyProgressListeners(currentPosition, duration);
    }

    public int getProgress() {
        return getProgressFor(getCurrentPosition(), renderInfo);
    }

    /**
     * Video progress plus both section positions, in edited units.
     */
    public int getAllSectionProgress() {
        int progress = getProgress();
        if (introSection != null)
            progress += introSection.getPosition();
        if (outroSection != null)
            progress += outroSection.getPosition();
        Logger.info("VideoRenderPlayer", "getAllSectionProgress:" + progress);
        return progress;
    }

    public int getMaxProgress() {
        return getMaxProgressFor(getDuration(), renderInfo);
    }

    /**
     * Only one mapping applies, chosen in the order speed, trim, removed middle; with speed, the
     * whole info goes to TimeTrimUtils. info must be non-null whenever flag 2, 4 or 8 is set,
     * since its fields are read then.
     */
    private int getProgressFor(int position, VideoEditPlayerInfo info) {
        VideoEditPlayerInfo.TrimInfo trimInfo = hasRenderFlag(2) ? info.trim : null;
        VideoEditPlayerInfo.RemoveMidInfo removeMid = hasRenderFlag(4) ? info.removeMid : null;
        if (hasRenderFlag(8)) {
            position = (int) TimeTrimUtils.getEditedDuration(info, position);
        } else if (trimInfo != null) {
            position = (int) TimeTrimUtils.mapThroughTrim(trimInfo, position, null);
        } else if (removeMid != null) {
            position = (int) TimeTrimUtils.mapThroughRemoveMid(removeMid, position, null);
        }
        return position;
    }

    /**
     * Unlike getProgressFor, this passes every enabled edit to the length mapping together; with
     * no info it returns the raw duration.
     */
    private int getMaxProgressFor(int duration, VideoEditPlayerInfo info) {
        if (info == null) {
            return duration;
        }
        VideoEditPlayerInfo.TrimInfo trimInfo = info.trim != null && hasRenderFlag(2) ? info.trim : null;
        VideoEditPlayerInfo.RemoveMidInfo removeMidInfo = info.removeMid != null
                && hasRenderFlag(4) ? info.removeMid : null;
        VideoEditPlayerInfo.SpeedInfo speedInfo = info.speed != null
                && hasRenderFlag(8) ? info.speed : null;
        return (int) TimeTrimUtils.mapThroughEdits(trimInfo, removeMidInfo, speedInfo, duration);
    }

    /**
     * Adds the intro to both values, and adds the outro position only once the shifted progress
     * has reached the video end. With intro 3000 at 3000, video 10000 at 10000 and outro 2000 at
     * 500, the total is 15000 and the progress is 13000 + 500 = 13500.
     */
    private void updateMediaProgress(int progress, int duration, int percentage) {
        if (introSection != null) {
            duration += introSection.getDuration();
            progress += introSection.getPosition();
        }
        if (outroSection != null) {
            duration += outroSection.getDuration();
            if (progress >= duration - outroSection.getDuration()) {
                progress += outroSection.getPosition();
            }
        }
        if (mediaController != null) {
            mediaController.updateProgress(progress, duration, percentage);
        }
    }

    @Override
    public void updateControls() {
        if (mediaController != null) {
            mediaController.setPlayState(isPlaying());
        }
    }

    @Override
    protected View getMediaController() {
        return mediaController;
    }

    /**
     * Flag 16 must already be set for the templates to be bound. The container is bound even when
     * the intro/outro info is null; sections are paused only when it exists. The layout is
     * recomputed in every case.
     */
    public void setVideoEditPlayerInfo(VideoEditPlayerInfo info) {
        renderInfo = info;

        // flag 16: intro/outro templates
        if (hasRenderFlag(16)) {
            VideoEditPlayerInfo.IntroAndOutroInfo introOutro = renderInfo.introOutro;
            introOutroContainer.bindPlayerAndInfo(this, introOutro);

            if (introOutro != null) {
                pauseSections();

                if (introOutro.introInfo != null) {
                    isPortrait = introOutro.introInfo.enabled;
                } else if (introOutro.outroInfo != null) {
                    isPortrait = introOutro.outroInfo.enabled;
                }
            }
            refreshProgress();
            updateControls();
        }
        updateLayout();
    }

    /**
     * Replaces the whole mask rather than adding bits to it.
     */
    public void setTimeRenderFlags(int flags) {
        setFlags(flags);
    }

    public boolean hasFlag(int flag) {
        return hasRenderFlag(flag);
    }

    /**
     * Repeats are ignored while already in the end state. Unless the user sought after the end
     * (state 4), the intro is moved to its end and an outro that has not begun starts.
     */
    private void handleCompletion(ExoMediaPlayer mp) {
        if (playbackState == 3) {
            return;
        }

        // move the intro to its end and let the outro start
        if (playbackState != 4) {
            if (introSection != null) {
                introSection.setPosition(introSection.getDuration());
            }
            if (outroSection != null && outroSection.getPosition() == 0) {
                outroSection.start();
            }
        }
        playbackState = 3;
        videoView.pause();

        notifyCompletionListeners(mp);
        show(0);
    }

    /**
     * Starts the given section and pauses the others. The video section is started only when idle
     * and paused only when playing, since its start goes through startVideo to the player.
     */
    private void switchToSection(ProgressTimer section) {
        if (introSection != null) {
            if (introSection == section) {
                introSection.start();
            } else {
                introSection.pause();
            }
        }
        if (outroSection != null) {
            if (outroSection == section) {
                outroSection.start();
            } else {
                outroSection.pause();
            }
        }
        if (videoSection != null) {
            if (videoSection == section) {
                if (!videoSection.isPlaying()) {
                    videoSection.start();
                }
            } else {
                if (videoSection.isPlaying()) {
                    videoSection.pause();
                }
            }
        }
    }

    /**
     * Reverse of getProgressFor with the same order of priority: edited progress to
     * original-timeline position.
     */
    private int toVideoPosition(int progress) {
        VideoEditPlayerInfo.TrimInfo trimInfo = hasRenderFlag(2) ? renderInfo.trim : null;
        VideoEditPlayerInfo.RemoveMidInfo removeMidInfo = hasRenderFlag(4) ? renderInfo.removeMid : null;
        if (hasRenderFlag(8)) {
            progress = (int) TimeTrimUtils.toOriginalTime(renderInfo, progress);
        } else if (trimInfo != null) {
            progress = (int) TimeTrimUtils.reverseTrim(trimInfo, progress, null);
        } else if (removeMidInfo != null) {
            progress = (int) TimeTrimUtils.reverseRemoveMid(removeMidInfo, progress, null);
        }
        return progress;
    }

    /**
     * Installs the seek chain: controller, then SectionSeekListener (combined to edited video
     * progress), then ProgressMappingSeekListener (edited to original), then the listener below,
     * which seeks only for user drags and then calls the outside listener.
     */
    private void applyEditInfo(VideoEditPlayerInfo info) {
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekToPosition(progress);
                }
                if (userSeekListener != null) {
                    userSeekListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                show(0);
                // updateSuppressed stays set while the thumb is held and is cleared on release.
                updateSuppressed = true;
                handler.removeMessages(2);

                if (userSeekListener != null) {
                    userSeekListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSuppressed = false;
                if (seekBar.getProgress() < seekBar.getMax()) {
                    showDefault();
                } else {
                    show(0);
                }

                if (userSeekListener != null) {
                    userSeekListener.onStopTrackingTouch(seekBar);
                }
            }
        };
        ProgressMappingSeekListener progressMapping = new ProgressMappingSeekListener(seekListener);
        SectionSeekListener sectionSeek = new SectionSeekListener(progressMapping);
        mediaController.setOnSeekBarChangeListener(sectionSeek);

        // With speed points and the speed flag, the edited length comes from the speed mapping;
        // otherwise speed resets to 1 and the length is the trimmed length, the length without the
        // removed part, or the raw duration, in that order.
        VideoEditPlayerInfo.SpeedInfo speedInfo = info.speed;
        if (speedInfo != null && speedInfo.speeds != null && !speedInfo.speeds.isEmpty()
                && hasRenderFlag(8)) {
            speedMapper.setSpeedPoints(speedInfo.speeds);
            totalDuration = (int) TimeTrimUtils.toEditedTime(info, getDuration());
        } else {
            setPlaybackSpeed(1f);
            speedMapper.setSpeedPoints(null);
            totalDuration = info.trim != null && hasRenderFlag(2)
                    ? (int) TimeTrimUtils.trimmedLength(info.trim, null)
                    : (info.removeMid != null && hasRenderFlag(4)
                    ? (int) TimeTrimUtils.toEditedTimeRemoveMid(info.removeMid, getDuration(), null)
                    : getDuration());
        }
        // Adds the section lengths to the edited length for the seek bar max.
        setMax(totalDuration);
    }

    public void addStateListener(ExoMediaPlayer.OnStateChangedListener l) {
        if (!stateListeners.contains(l)) {
            stateListeners.add(l);
        }
    }

    public void addPreparedListener(ExoMediaPlayer.OnPreparedListener l) {
        if (!preparedListeners.contains(l)) {
            preparedListeners.add(l);
        }
    }

    public void addCompletionListener(ExoMediaPlayer.OnCompletionListener l) {
        if (!completionListeners.contains(l)) {
            completionListeners.add(l);
        }
    }

    /**
     * The sender is null when the completion comes from the trim end in refreshProgress.
     */
    private void notifyCompletionListeners(ExoMediaPlayer sender) {
        if (completionListeners != null) {
            for (ExoMediaPlayer.OnCompletionListener l : completionListeners) {
                l.onCompletion(sender);
            }
        }
    }

    public void addViewSizeListener(DuExoGLVideoView.ViewSizeListener l) {
        if (!viewSizeListeners.contains(l)) {
            viewSizeListeners.add(l);
        }
    }

    public void addErrorListener(ExoMediaPlayer.OnErrorListener l) {
        if (!errorListeners.contains(l)) {
            errorListeners.add(l);
        }
    }

    public void addRenderedListener(ExoMediaPlayer.OnRenderedToSurfaceListener l) {
        if (!renderedListeners.contains(l)) {
            renderedListeners.add(l);
        }
    }

    public void addOverlayView(View v) {
        overlayContainer.addView(v);
    }

    public void removeOverlayView(View v) {
        overlayContainer.removeView(v);
    }

    public void addProgressListener(OnProgressUpdateListener l) {
        if (!progressListeners.contains(l)) {
            progressListeners.add(l);
        }
    }

    private void notifyProgressListeners(int position, int duration) {
        if (progressListeners != null) {
            for (OnProgressUpdateListener listener : progressListeners) {
                listener.onProgressUpdated(position, duration);
            }
        }
    }

    public void setMediaControllerVisibility(int visibility) {
        mediaController.setVisibility(visibility);
    }

    /**
     * Only one outside seek listener is kept; a new one replaces the old.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        userSeekListener = l;
    }

    public void addLayoutListener(OnOverlayLayoutChangeListener l) {
        if (!layoutListeners.contains(l)) {
            layoutListeners.add(l);
        }
    }

    private void setFlags(int flags) {
        renderFlags = flags;
    }

    /**
     * All bits of the argument must be set; with flags 6, checking 2 is true but checking 10 is
     * false.
     */
    private boolean hasRenderFlag(int flag) {
        return (renderFlags & flag) == flag;
    }

    public IntroOutroTemplateContainer getIntroAndOutroContainer() {
        return introOutroContainer;
    }

    public void setVideoSection(ProgressTimer section) {
        videoSection = section;
    }

    /**
     * Clearing the section detaches the old section's listener. While it runs, the intro shows its
     * own position with the video at 0, and when it finishes it pauses and hands over to the
     * video. The max is reset so the bar includes or drops the intro length.
     */
    public void setIntroSection(final HandlerProgressTimer section) {
        if (section == null && introSection != null) {
            introSection.setListener(null);
        }
        if (section != null) {
            section.setListener(new ProgressTimer.TimerListener() {
                @Override
                public void onProgress(int progress) {
                    int duration = videoSection != null ? videoSection.getDuration() : 0;
                    updateMediaProgress(0, duration, 0);
                }

                @Override
                public void onFinished() {
                    if (introSection != null) {
                        introSection.pause();
                    }
                    if (videoSection != null) {
                        videoSection.start();
                    }
                }
            });
        }
        introSection = section;
        setMax(totalDuration);
    }

    /**
     * The outro shows the video as complete plus its own position, and when it finishes it pauses
     * and the controls show paused. The max is reset with the new section length.
     */
    public void setOutroSection(final HandlerProgressTimer section) {
        if (section == null && outroSection != null) {
            outroSection.setListener(null);
        }
        if (section != null) {
            section.setListener(new ProgressTimer.TimerListener() {
                @Override
                public void onProgress(int progress) {
                    int duration = videoSection != null ? videoSection.getDuration() : 0;
                    updateMediaProgress(duration, duration, 0);
                }

                @Override
                public void onFinished() {
                    outroSection.pause();
                    mediaController.setPlayState(false);
                }
            });
        }
        outroSection = section;
        setMax(totalDuration);
    }

    /**
     * For example, an edited length of 10000 with intro 3000 and outro 2000 gives a max of 15000.
     */
    public void setMax(int duration) {
        if (introSection != null) {
            duration += introSection.getDuration();
        }
        if (outroSection != null) {
            duration += outroSection.getDuration();
        }
        if (mediaController != null) {
            mediaController.setMax(duration);
        }
    }

    @Override
    protected int getUpdatePlayTime() {
        return 20;
    }

    /**
     * Receives an original-timeline position and the raw player duration.
     */
    public interface OnProgressUpdateListener {
        void onProgressUpdated(int position, int duration);
    }

    /**
     * Fires only when the overlay container's bounds changed.
     */
    public interface OnOverlayLayoutChangeListener {
        void onOverlayLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    /**
     * Splits the combined intro + video + outro seek bar progress onto the sections
     * and passes the video part on.
     */
    class SectionSeekListener implements SeekBar.OnSeekBarChangeListener {
        SeekBar.OnSeekBarChangeListener l;

        SectionSeekListener(SeekBar.OnSeekBarChangeListener l) {
            this.l = l;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            // Changes are dropped until the video's edited length is known.
            if (videoSection == null || videoSection.getDuration() <= 0)
                return;
            // Without sections, the progress passes through unchanged.
            if (introSection == null && outroSection == null) {
                l.onProgressChanged(seekBar, progress, fromUser);
                return;
            }
            int videoEndPosition = videoSection.getDuration();
            int sectionProgress = 0;
            int introDuration;
            if (introSection != null) {
                introDuration = introSection.getDuration();
                videoEndPosition += introSection.getDuration();
            } else {
                introDuration = 0;
            }
            // With intro 3000, video 10000 and outro 2000: progress 1500 sets the intro to 1500
            // and the video gets 0; progress 8000 gives the video 5000; progress 14000 sets the
            // outro to 1000 and the video gets 10000. Progress equal to the video end stays in the
            // video branch.
            if (progress < introDuration) {
                if (introSection != null) {
                    introSection.setPosition(progress);
                }
                if (outroSection != null) {
                    outroSection.setPosition(0);
                }
                if (fromUser) {
                    // A drag only switches the running section while something plays; when paused
                    // it keeps every section paused.
                    if (isAnySectionPlaying()) {
                        switchToSection(introSection);
                    } else {
                        pauseSections();
                    }
                }
            } else if (progress > videoEndPosition) {

                if (introSection != null) {
                    introSection.setPosition(introDuration);
                }
                if (outroSection != null) {
                    outroSection.setPosition(progress - videoEndPosition);
                }
                if (fromUser) {
                    if (isAnySectionPlaying()) {
                        switchToSection(outroSection);
                    } else {
                        pauseSections();
                    }
                }
                sectionProgress = videoEndPosition - introDuration;
            } else {
                if (introSection != null) {
                    introSection.setPosition(introDuration);
                }
                if (outroSection != null) {
                    outroSection.setPosition(0);
                }
                if (fromUser) {
                    if (isAnySectionPlaying()) {
                        switchToSection(videoSection);
                    } else {
                        pauseSections();
                    }
                }
                sectionProgress = progress - introDuration;
            }

            l.onProgressChanged(seekBar, sectionProgress, fromUser);
            // Refreshed after the move, because switching sections may have started or paused one.
            mediaController.setPlayState(isAnySectionPlaying());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            l.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            l.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Converts edited video progress to an original-timeline position; events are dropped while
     * there is no edit info, since the mapping reads it.
     */
    private class ProgressMappingSeekListener implements SeekBar.OnSeekBarChangeListener {
        SeekBar.OnSeekBarChangeListener l;

        ProgressMappingSeekListener(SeekBar.OnSeekBarChangeListener l) {
            this.l = l;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (renderInfo == null) {
                return;
            }

            int videoProgress = toVideoPosition(progress);
            l.onProgressChanged(seekBar, videoProgress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            l.onStartTrackingTouch(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            l.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Toggles on whether any section plays, then refreshes the button state.
     */
    private class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isPlaying()) {
                pausePlayback();
            } else {
                start();
            }
            updateControls();
        }
    }
}
