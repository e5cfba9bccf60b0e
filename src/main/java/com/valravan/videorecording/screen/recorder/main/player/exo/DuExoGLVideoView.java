/*
 * Plays a video through an ExoMediaPlayer onto a GLSurfaceView. Its VideoRenderer draws each frame
 * with an optional crop region and a rotation of 0, 90, 180 or 270 degrees, and a black cover view
 * hides the surface until the first video size arrives. A player is built only once both a source
 * Uri and the renderer's Surface exist, so openUri and the renderer callback each try openPlayer
 * and whichever runs second succeeds. Seeks, speed and play/pause requested before the player is
 * playable are stored and replayed in the prepared handler. The view also serves as a
 * MediaController.MediaPlayerControl, toggling the controller on touch, trackball and media keys.
 */
package com.valravan.videorecording.screen.recorder.main.player.exo;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;

/**
 * As an AspectRatioFrameLayout, the view's shape follows each setAspectRatio call made from the
 * crop and rotation logic below.
 */
public class DuExoGLVideoView extends AspectRatioFrameLayout implements SurfaceHolder.Callback, MediaController.MediaPlayerControl {
    /**
     * Requested rotation in degrees; it is recorded even while the video size is unknown, so the
     * size handler can apply it later.
     */
    private int rotation = 0;
    /**
     * Rotation that the crop rect and renderer currently reflect; rotateRect converts the rect
     * from this angle to a new target.
     */
    private int appliedRotation = 0;
    /**
     * Crop region, either in pixels of the frame as oriented at appliedRotation or, when
     * rectNormalized is true, as fractions that getRotatedRect multiplies by the rotated width and
     * height.
     */
    private RectF videoRect;
    private boolean rectNormalized;
    private ViewSizeListener viewSizeListener;
    private VideoRenderer renderer;

    /**
     * Seek target stored while the player is not playable; 0 means none, so a pending seek to 0 is
     * never replayed.
     */
    private int pendingSeekPosition;
    private VideoRenderer.RendererCallback rendererCallback = new VideoRenderer.RendererCallback() {
        @Override
        public void onSurfaceAvailable(Surface surface) {
            // The surface is kept for every later openPlayer, and the open is posted so it runs
            // from the view's message queue rather than inside the renderer callback.
            DuExoGLVideoView.this.surface = surface;
            post(new Runnable() {
                @Override
                public void run() {
                    openPlayer();
                }
            });
        }

        @Override
        public void onFrameAvailable() {
            // The GL view renders only on request, so each new decoded frame must ask for a draw
            // or the picture would freeze.
            glView.requestRender();
        }
    };

    /**
     * Speed to apply once prepared; 1 means nothing is pending.
     */
    private float playbackSpeed;
    private ExoMediaPlayer player;
    private MediaController mediaController;
    private Surface surface;
    private String videoPath;
    private Uri videoUri;
    private int contentType;
    private MediaDrmCallback drmCallback;
    /**
     * Last play or pause request, handed to the player in the prepared handler so a start() made
     * before preparation still begins playback.
     */
    private boolean playWhenReady;

    private ExoMediaPlayer.OnPreparedListener preparedListener;
    private ExoMediaPlayer.OnCompletionListener completionListener;
    private ExoMediaPlayer.OnErrorListener errorListener;
    /**
     * Prepared, completion, error and size listeners are read when their callbacks fire, but these
     * five are handed to the player in openPlayer, so a change to them reaches only the next
     * player opened.
     */
    private ExoMediaPlayer.OnInfoListener infoListener;
    private ExoMediaPlayer.OnInternalErrorListener internalErrorListener;
    private ExoMediaPlayer.OnBufferedPercentageChangedListener bufferedListener;
    private ExoMediaPlayer.OnStateChangedListener stateChangedListener;
    private ExoMediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    private ExoMediaPlayer.OnRenderedToSurfaceListener renderedListener;

    private GLSurfaceView glView;
    private FrameLayout container;
    private View coverView;

    public DuExoGLVideoView(Context context) {
        this(context, null);
    }

    public DuExoGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The GL view fills a full-size container, and the black cover is added after it so it
        // draws on top until a video size arrives.
        container = new FrameLayout(context);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        glView = new GLSurfaceView(context);
        glView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        container.addView(glView);
        addView(container);

        // GLSurfaceView requires the client version and config chooser to be set before
        // setRenderer, which initRenderer calls next.
        glView.setEGLContextClientVersion(2);
        glView.getHolder().addCallback(this);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        initRenderer();

        coverView = new View(context);
        coverView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverView.setBackgroundColor(Color.BLACK);
        addView(coverView);

        // Taking focus lets onKeyDown receive media keys.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    private void initRenderer() {
        renderer = new VideoRenderer(rendererCallback);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Keeping the path makes openPlayer use prepareFromPath; -1 and a null DRM callback are passed
     * as the content type and DRM arguments.
     */
    public void setVideoPath(String videoPath) {
        openPath(videoPath, -1, null);
    }

    public void openPath(String videoPath, int contentType, MediaDrmCallback drmCallback) {
        this.videoPath = videoPath;
        openUri(Uri.parse(videoPath), contentType, drmCallback);
    }

    /**
     * Clearing the path makes openPlayer fall back to prepare with the Uri.
     */
    public void setVideoURI(Uri videoUri) {
        this.videoPath = null;
        openUri(videoUri, -1, null);
    }

    /**
     * Resets all per-source playback and rotation state but keeps the crop rect and its
     * rectNormalized flag; openPlayer does nothing yet if the renderer has not supplied a surface.
     */
    public void openUri(Uri videoUri, int contentType, MediaDrmCallback drmCallback) {
        this.videoUri = videoUri;
        this.contentType = contentType;
        this.drmCallback = drmCallback;
        this.pendingSeekPosition = 0;
        this.playbackSpeed = 1;
        this.playWhenReady = false;

        this.appliedRotation = 0;
        this.rotation = 0;

        openPlayer();
        requestLayout();
        invalidate();
    }

    public void setMediaController(MediaController mediaController) {
        // The old controller is hidden before it is replaced; attaching the new one waits until a
        // player exists.
        if (this.mediaController != null) {
            this.mediaController.hide();
        }
        this.mediaController = mediaController;
        attachController();
    }

    /**
     * Called again from openPlayer, so a controller set before any player exists is attached
     * later; it is enabled only if already playable, otherwise the prepared handler enables it.
     */
    private void attachController() {
        if (player != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isPlayable());
        }
    }

    public void setOnPreparedListener(ExoMediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnCompletionListener(ExoMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(ExoMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnInfoListener(ExoMediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnInternalErrorListener(ExoMediaPlayer.OnInternalErrorListener listener) {
        this.internalErrorListener = listener;
    }

    public void setOnBufferedPercentageChangedListener(ExoMediaPlayer.OnBufferedPercentageChangedListener listener) {
        this.bufferedListener = listener;
    }

    public void setOnStateChangedListener(ExoMediaPlayer.OnStateChangedListener listener) {
        this.stateChangedListener = listener;
    }

    public void setOnVideoSizeChangedListener(ExoMediaPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeListener = listener;
    }

    public void setOnRenderedToSurfaceListener(ExoMediaPlayer.OnRenderedToSurfaceListener listener) {
        this.renderedListener = listener;
    }

    /**
     * Reopens the same source without resetting pending seek, speed or play state.
     */
    public void reload() {
        openPlayer();
    }

    public void release() {
        releasePlayer();
    }

    @Override
    public void start() {
        start(0);
    }

    public void start(long position) {
        if (isPlayable()) {
            // restart from the given position once playback has ended or is at its very end
            if (player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                player.seekTo(position);
            } else {
                long duration = player.getDuration();
                long current = player.getCurrentPosition();
                // Example: with duration 10000 and position 9950 the ratio is 0.995 and the gap is
                // 50, so playback restarts from position; with duration 20000 and position 19850
                // the gap is 150 and playback resumes in place.
                if ((1f * current / duration) > 0.99f && duration - current < 100) {
                    player.seekTo(position);
                }
            }
            player.setPlayWhenReady(true);
        }
        // Recorded even when not playable, so the prepared handler starts playback later.
        playWhenReady = true;
    }

    @Override
    public void pause() {
        if (isPlayable()) {
            player.setPlayWhenReady(false);
        }
        playWhenReady = false;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getDuration() {
        // -1 is returned while no duration can be read from a playable player.
        return isPlayable() ? (int) player.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isPlayable() ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int millis) {
        seekInternal(millis, true);
    }

    /**
     * When the player is not playable, the target is kept and the prepared handler seeks to it; a
     * successful seek clears any pending one.
     */
    public void seekInternal(int millis, boolean fromUser) {
        if (isPlayable()) {
            player.seekToPosition(millis, fromUser);
            pendingSeekPosition = 0;
        } else {
            pendingSeekPosition = millis;
        }
    }

    /**
     * Any state other than idle or preparing counts as playable, including ended, which start()
     * relies on to seek back from the end.
     */
    private boolean isPlayable() {
        if (player == null) {
            return false;
        }
        int state = player.getPlaybackState();
        return state != ExoPlayer.STATE_IDLE && state != ExoPlayer.STATE_PREPARING;
    }

    @Override
    public boolean isPlaying() {
        return isPlayable() && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (player != null) {
            return player.getBufferedPercentage();
        }
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return -1;
    }

    public View getView() {
        return this;
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * When the speed is applied at once, the stored value is reset to 1 so the prepared handler
     * does not apply it again.
     */
    public void setPlaybackSpeed(float speed) {
        if (isPlayable()) {
            player.setPlaybackSpeed(speed);
            this.playbackSpeed = 1;
        } else {
            this.playbackSpeed = speed;
        }
    }

    /**
     * Validates the angle, records it, and, once the video size is known, resizes the view and
     * configures the renderer; returns the stored crop rect rather than its pixel form, or null
     * while the size is unknown.
     */
    public RectF applyRotation(int rotation, boolean rectSet) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + rotation);
        }

        this.rotation = rotation;
        if (videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }

        // Quarter turns swap the sides: a 1920x1080 video at 90 degrees becomes 1080x1920, giving
        // an aspect of 0.5625.
        int rotatedWidth = rotation == 0 || rotation == 180 ? videoWidth : videoHeight;
        int rotatedHeight = rotation == 0 || rotation == 180 ? videoHeight : videoWidth;
        // With rectSet false, the stored rect is converted from appliedRotation into the new
        // angle; true means it is already in the target frame.
        if (!rectSet) {
            rotateRect(appliedRotation, rotation);
        }
        // A crop region with a positive size overrides the full-frame dimensions used for the
        // aspect ratio.
        RectF rotatedRect = getRotatedRect(rotation);
        if (rotatedRect != null && (int) rotatedRect.width() > 0) {
            rotatedWidth = (int) rotatedRect.width();
        }
        if (rotatedRect != null && (int) rotatedRect.height() > 0) {
            rotatedHeight = (int) rotatedRect.height();
        }
        float pixelAspect = 1f * rotatedWidth / rotatedHeight;
        setAspectRatio(pixelAspect);

        renderer.setRotation(rotation);
        renderer.setCropRegion(rotatedRect);
        appliedRotation = rotation;
        return videoRect;
    }

    /**
     * Returns a pixel crop unchanged; a normalized one is scaled, e.g. (0, 0, 0.5, 1) at 90
     * degrees on 1920x1080 becomes (0, 0, 540, 1920).
     */
    private RectF getRotatedRect(int rotation) {
        int rotatedWidth = rotation == 0 || rotation == 180 ? videoWidth : videoHeight;
        int rotatedHeight = rotation == 0 || rotation == 180 ? videoHeight : videoWidth;

        if (!rectNormalized || videoRect == null) {
            return videoRect;
        }
        return new RectF(videoRect.left * rotatedWidth, videoRect.top * rotatedHeight, videoRect.right * rotatedWidth, videoRect.bottom * rotatedHeight);
    }

    private RectF rotateRect(int currentRotation, int targetRotation) {
        // The step is kept between 0 and 359: going from 270 to 0 gives -270 + 360 = 90.
        int deltaRotation = targetRotation - currentRotation;
        if (deltaRotation < 0) {
            deltaRotation += 360;
        }
        if (videoRect != null && deltaRotation != 0) {
            // A normalized rect rotates within a 1x1 frame; a pixel rect rotates within the frame
            // as oriented at the current rotation.
            int inputWidth = rectNormalized ? 1 : (currentRotation == 0 || currentRotation == 180 ? videoWidth : videoHeight);
            int inputHeight = rectNormalized ? 1 : (currentRotation == 0 || currentRotation == 180 ? videoHeight : videoWidth);

            RectF rect = new RectF(videoRect);
            float left = rect.left;
            float top = rect.top;
            float width = rect.width();
            float height = rect.height();

            // Example at 90 degrees on a 1920x1080 frame: left 100, top 200, width 300, height 400
            // becomes left 1080 - 200 - 400 = 480, top 100, right 880, bottom 400, with width and
            // height swapped.
            if (deltaRotation == 90) {
                rect.left = inputHeight - top - height;
                rect.top = left;
                rect.right = rect.left + height;
                rect.bottom = rect.top + width;
            } else if (deltaRotation == 180) {
                rect.left = inputWidth - left - width;
                rect.top = inputHeight - top - height;
                rect.right = rect.left + width;
                rect.bottom = rect.top + height;
            } else if (deltaRotation == 270) {
                rect.left = top;
                rect.top = inputWidth - left - width;
                rect.right = rect.left + height;
                rect.bottom = rect.top + width;
            }
            videoRect = rect;
        }

        return videoRect;
    }

    /**
     * The rect is read in the frame of appliedRotation; a null or empty rect removes the crop and
     * restores the full-frame aspect ratio.
     */
    public void setVideoRect(RectF rect, boolean normalized) {
        if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
            videoRect = null;
            if (videoWidth <= 0 || videoHeight <= 0) {
                return;
            }
            int rotatedWidth = appliedRotation == 0 || appliedRotation == 180 ? videoWidth : videoHeight;
            int rotatedHeight = appliedRotation == 0 || appliedRotation == 180 ? videoHeight : videoWidth;
            float pixelAspect = 1f * rotatedWidth / rotatedHeight;
            setAspectRatio(pixelAspect);
            renderer.setCropRegion((RectF) null);
            return;
        }

        videoRect = rect;
        rectNormalized = normalized;

        // The rect stays stored, and the size handler applies it once the dimensions arrive.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }

        RectF rotatedRect = getRotatedRect(appliedRotation);
        float rotatedPixelAspect = 1f * rotatedRect.width() / rotatedRect.height();
        setAspectRatio(rotatedPixelAspect);
        renderer.setCropRegion(rotatedRect);
    }

    public void setZOrderMediaOverlay(boolean mode) {
        glView.setZOrderMediaOverlay(mode);
    }

    /**
     * Both stay -1 until the first size callback; every size check treats values of 0 or below as
     * unknown.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Once the first video size arrives, the renderer is told the size, the cover is removed, and
     * the stored crop and rotation are applied.
     */
    private ExoMediaPlayer.OnVideoSizeChangedListener sizeHandler = new ExoMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoMediaPlayer player, int width, int height, int unappliedRotation, float pixelAspect) {
            videoWidth = width;
            videoHeight = height;
            renderer.setVideoDimensions(width, height);
            coverView.setVisibility(View.GONE);
            // The crop is reapplied first, then the rotation with rectSet true, so the rect is not
            // rotated a second time.
            setVideoRect(videoRect, rectNormalized);
            applyRotation(rotation, true);
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(player, width, height, unappliedRotation, pixelAspect);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The renderer is released whenever the view leaves its window.
        renderer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Reports the GL surface's size, not the video size, to the view-size listener.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (viewSizeListener != null) {
            viewSizeListener.onSizeChanged(width, height);
        }
    }

    /**
     * The player is released once its surface is gone and the cover hides the blank view; a new
     * player opens when the renderer next reports a surface through onSurfaceAvailable.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaController != null) {
            mediaController.hide();
        }
        coverView.setVisibility(View.VISIBLE);
        releasePlayer();
    }

    private ExoMediaPlayer.OnCompletionListener completionHandler = new ExoMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(ExoMediaPlayer player) {
            // pause() records playWhenReady as false, so a later reopen does not start playing on
            // its own.
            pause();
            showControls();
            if (completionListener != null) {
                completionListener.onCompletion(player);
            }
        }
    };

    /**
     * The user listener runs first, then any pending seek and speed are applied, and finally the
     * stored play or pause request.
     */
    private ExoMediaPlayer.OnPreparedListener preparedHandler = new ExoMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(ExoMediaPlayer player) {
            if (preparedListener != null) {
                preparedListener.onPrepared(player);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            if (pendingSeekPosition != 0) {
                seekTo(pendingSeekPosition);
            }
            if (playbackSpeed != 1) {
                setPlaybackSpeed(playbackSpeed);
            }
            DuExoGLVideoView.this.player.setPlayWhenReady(playWhenReady);
        }
    };

    private ExoMediaPlayer.OnErrorListener errorHandler = new ExoMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(ExoMediaPlayer player, Exception e) {
            showControls();
            if (errorListener != null) {
                // The user listener can consume the error; otherwise a dialog is shown, but only
                // while the view is attached, since a dialog needs a window token.
                if (errorListener.onError(DuExoGLVideoView.this.player, e)) {
                    return true;
                }
            }

            if (getWindowToken() != null) {
                new CustomDialog.CustomDialogBuilder(getContext()).setMessage(android.R.string.VideoView_error_text_unknown).setPositiveButton(
                        android.R.string.VideoView_error_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dismissing the dialog is reported to the completion listener as
                                // the end of playback.
                                if (completionListener != null) {
                                    completionListener.onCompletion(DuExoGLVideoView.this.player);
                                }
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
            }

            // Always returns true, so the error is treated as handled whether or not a dialog
            // appeared.
            return true;
        }
    };


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch unconsumed, so only ACTION_DOWN of each gesture toggles
        // the controller.
        if (isPlayable() && ev.getAction() == MotionEvent.ACTION_DOWN) {
            toggleControls();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (isPlayable()) {
            toggleControls();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys are never treated here and go straight to the
        // superclass.
        boolean handled = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isPlayable() && handled && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (player.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!player.isPlaying()) {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                if (player.isPlaying()) {
                    pause();
                    mediaController.show();
                }
                return true;
            }

            // Any other key toggles the controller and still passes on to the superclass.
            toggleControls();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Needs both a source and a surface; an existing player is released first, so at most one
     * player is held at a time.
     */
    private void openPlayer() {
        if (videoUri == null || surface == null) {
            return;
        }
        releasePlayer();

        // Audio focus is requested without a listener and given up in releasePlayer.
        AudioManager audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        player = new ExoMediaPlayer(getContext());
        // A non-empty path set through openPath takes priority over the Uri.
        if (!TextUtils.isEmpty(videoPath)) {
            player.prepareFromPath(videoPath, contentType, drmCallback);
        } else {
            player.prepare(videoUri, contentType, drmCallback);
        }
        player.setCompletionListener(completionHandler);
        player.setPreparedListener(preparedHandler);
        player.setVideoSizeListener(sizeHandler);
        player.setErrorHandler(errorHandler);
        player.setInfoListener(infoListener);
        player.setInternalErrorListener(internalErrorListener);
        player.setBufferedPercentListener(bufferedListener);
        player.setStateChangeListener(stateChangedListener);
        player.setSurfaceDrawListener(renderedListener);
        player.reset();
        player.setSurface(surface);

        // Attaching here lets a controller set before the player was created finally connect.
        attachController();
    }

    /**
     * Audio focus is abandoned only if a player existed, pairing with the request in openPlayer.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;

            AudioManager audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(null);
        }
    }

    private void toggleControls() {
        if (mediaController == null) {
            return;
        }
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            showControls();
        }
    }

    private void showControls() {
        if (mediaController != null) {
            // A timeout of 0 keeps the MediaController visible until hide() is called.
            mediaController.show(0);
        }
    }

    public void setOnVideoViewSizeChangedListener(ViewSizeListener listener) {
        this.viewSizeListener = listener;
    }

    /**
     * Receives the GL surface size each time surfaceChanged fires.
     */
    public interface ViewSizeListener {

        void onSizeChanged(int width, int height);
    }
}
