/*
 * Shows a full-screen looping preview of a trimmed video segment and can save that segment as a
 * GIF. Its input arrives through static fields that launch sets before the activity starts, and
 * onCreate closes the screen at once when they are missing. Save checks the length limit and hands
 * the work to GifConvertManager with a fresh GifConverter; success returns RESULT_OK and finishes.
 * onPause records the playback position, onStart resets the player and restores it, and onStop and
 * onDestroy stop playback. The converting flag makes Back cancel a running conversion instead of
 * leaving.
 */
package com.valravan.videorecording.screen.recorder.main.videos.gifconvert;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.player.AutoHideControllerView;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GifConvertPreviewActivity extends BaseActivity implements AutoHideControllerView.VisibilityListener {
    /**
     * These fields are static, so launch's values are shared by every instance until the next
     * launch. editInfo.name is the video path and editInfo.trim gives the segment's start and end.
     */
    private static VideoEditPlayerInfo editInfo;
    private static String[] renderNames;

    private ViewGroup rootLayout;
    private VideoEditPreviewPlayer previewPlayer;
    private View loadingView;
    private VideoEditProgressView progressView;

    /**
     * Set by the cancel button so that repeated taps call cancel only once; startConvert and
     * onFinished clear it again.
     */
    private boolean cancelRequested;
    /**
     * True from startConvert until one of the callbacks reports, and read by onBackPressed.
     */
    private boolean converting;
    private GifConverter gifEncoder;

    /**
     * onPause fills these two fields only after the player has prepared, and onStart uses them to
     * resume.
     */
    private int playbackPosition;
    private boolean wasPlaying = false;
    private boolean playerReady;
    /**
     * Lets the prepared listener hide the loading view and start playback on the first prepare
     * only, even though onStart resets the player and it prepares again.
     */
    private boolean startedPlayback = false;

    /**
     * Called from onCreate and whenever the player's controller changes visibility.
     */
    private void setSystemBarsVisible(boolean visible) {
        // true keeps the system bars over a full-screen layout, false hides them as well
        int uiOptions = visible
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSystemBarsVisible(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a name in editInfo there is nothing to play, so the activity finishes before it
        // inflates its layout.
        if (editInfo == null||TextUtils.isEmpty(editInfo.name)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_preivew);
        // Must run before the player is wired so the layout matches.
        lockOrientationToVideo();
        rootLayout = (ViewGroup) findViewById(R.id.root);
        loadingView = findViewById(R.id.preview_video_loading);
        loadingView.setVisibility(View.VISIBLE);
        // Must run before startPlayback(), which uses previewPlayer.
        initPlayer();
        startPlayback();
    }

    private void lockOrientationToVideo() {
        // The measured size decides portrait or landscape in adjustOrientation, where a zero width
        // or height falls back to portrait.
        Dimension videoSize = FileHelper.getVideoSize(editInfo.name);
        int width = videoSize.getWidth();
        int height = videoSize.getHeight();
        adjustOrientation(width, height);
    }


    private void initPlayer() {
        previewPlayer = (VideoEditPreviewPlayer) findViewById(R.id.durec_video_edit_preview_player);
        // renderNames is the static array that launch stored.
        previewPlayer.enableRenderers(renderNames);
        previewPlayer.setTimeRenderFlags(2);
        previewPlayer.setVideoEditPlayerInfo(editInfo);
        previewPlayer.addPreparedListener(new ExoMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ExoMediaPlayer mediaPlayer) {
                // playerReady is set on every prepare, but the first-time setup of showing the
                // player and starting it runs only once.
                if (!startedPlayback && previewPlayer != null) {
                    startedPlayback = true;
                    loadingView.setVisibility(View.GONE);

                    previewPlayer.setVisibility(View.VISIBLE);
                    previewPlayer.start();
                }
                playerReady = true;
            }
        });

        previewPlayer.addStateListener(new ExoMediaPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int oldState) {
                // state 4: playback reached the end
                if (playWhenReady && playbackState == 4) {
                    previewPlayer.rewind();
                }
            }
        });
        previewPlayer.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        previewPlayer.setOnSaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the same 200-tenths limit as GifConvertView, so no conversion starts for
                // an over-long trim.
                if (isWithinLimit()) {
                    startConvert();
                } else {
                    ToastUtil.showToastRes(R.string.durec_gif_lenght_exceed);
                }
            }
        });
        previewPlayer.addErrorListener(new ExoMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoMediaPlayer exoMediaPlayer, Exception e) {
                // Dismissing the error dialog, either with its button or otherwise, finishes the
                // activity, so playback errors end this screen.
                loadingView.setVisibility(View.GONE);
                showPlayError();
                String exceptionInfo = "video_details";
                ReportUtils.reportKeyValueFlagged(exceptionInfo, "play_erro", editInfo.name + "_gif_preview_" + e.getMessage(), true);
                return true;
            }
        });
        previewPlayer.setOnControllerVisibilityChangeListener(this);
        previewPlayer.updateLayout();
    }

    /**
     * The view is created on the first save only and then reused, so the cancel listener is
     * attached once.
     */
    private void showProgressView() {
        if (progressView != null) {
            return;
        }
        progressView = new VideoEditProgressView(this);
        progressView.setProgressText(R.string.durec_gif_saving);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cancelRequested) {
                    cancelConvert();
                }
                cancelRequested = true;
            }
        });
        rootLayout.addView(progressView);
    }

    /**
     * The order matters: the preview pauses, any earlier encoder is cancelled, the flags are
     * reset, and only then does a new encoder start, so two encoders never share progressView.
     */
    private void startConvert() {
        showProgressView();
        previewPlayer.pausePlayback();
        cancelConvert();
        converting = true;
        cancelRequested = false;
        gifEncoder = new GifConverter();
        Pair<Long, Long> range = new Pair<>(editInfo.trim.startTime, editInfo.trim.endTime);
        GifConvertManager.convert(this, editInfo.name, range, gifEncoder, progressView, convertCallback);
    }

    /**
     * onSuccess closes the screen with RESULT_OK. onFinished runs after a cancel and clears both
     * flags, so the cancel button works again. onFailure clears converting only.
     */
    private GifConvertManager.GifConvertCallback convertCallback = new GifConvertManager.GifConvertCallback() {
        @Override
        public void onSuccess() {
            converting = false;
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFinished() {
            converting = false;
            cancelRequested = false;
        }

        @Override
        public void onFailure() {
            converting = false;
        }
    };

    /**
     * Safe to call before any conversion has run, because gifEncoder stays null until
     * startConvert.
     */
    private void cancelConvert() {
        if (gifEncoder != null) {
            gifEncoder.cancel();
        }
    }

    private void showPlayError() {
        // Skips showing the dialog once the activity is destroyed, since the error listener can
        // fire late.
        if (isDestroyed()) {
            return;
        }
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);

        View alert = LayoutInflater.from(getApplicationContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) alert.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        alert.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) alert.findViewById(R.id.emoji_message)).setText(android.R.string.VideoView_error_text_unknown);
        dialog.setCustomView(alert);

        dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void startPlayback() {
        // Only sets the source and requests playback; hiding the loading view and showing the
        // player happen in the prepared listener.
        previewPlayer.setVideoPath(editInfo.name);
        previewPlayer.start();
    }

    /**
     * The trim times are divided by 100 with integer truncation before they are compared. For
     * example, 1250 and 21399 give 12 and 213, a difference of 201, so the save is refused. With
     * 21299 the end gives 212, a difference of 200, so the save is allowed.
     */
    private boolean isWithinLimit() {
        int minLength = (int) (editInfo.trim.startTime / 100);
        int maxLength = (int) (editInfo.trim.endTime / 100);

        return maxLength - minLength <= 200;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first onStart follows onCreate, so it also resets the player; playbackPosition is
        // still 0 then, so no seek happens.
        if (previewPlayer != null) {
            playerReady = false;
            previewPlayer.reset();
            if (playbackPosition > 0) {
                // start is called before the seek, so a video that was playing resumes at the
                // saved position; a paused one is only repositioned.
                if (wasPlaying) previewPlayer.start();
                previewPlayer.seekToPosition(playbackPosition);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reading position and playing state before the player has prepared would record
        // meaningless values, so nothing is saved until playerReady is set.
        if (previewPlayer != null && playerReady) {
            playbackPosition = previewPlayer.getCurrentPosition();
            wasPlaying = previewPlayer.isVideoPlaying();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressView != null) {
            progressView.hideProgress();
        }
        // Cancels any running encoder so that it does not outlive the activity.
        cancelConvert();
        if (previewPlayer != null) {
            previewPlayer.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // While a conversion runs, Back only cancels it; the cancel then reaches onFinished, which
        // clears converting so the next Back can leave.
        if (converting) {
            cancelConvert();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Only VISIBLE and INVISIBLE are handled; GONE leaves the system bars unchanged.
        if (visibility == View.VISIBLE) {
            setSystemBarsVisible(true);
        } else if (visibility == View.INVISIBLE) {
            setSystemBarsVisible(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().getDecorView().invalidate();
        if (null != previewPlayer) {
            previewPlayer.updateLayout();
        }
    }

    private void adjustOrientation(int width, int height) {
        // For example, 1080x1920 gives portrait, 1920x1080 gives landscape, and 1080x1080 gives
        // landscape because the width is not smaller than the height.
        if (width < height || width == 0 || height == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The arguments are stored statically rather than in the Intent, so they must be set here
     * before the activity starts; the caller gets RESULT_OK only after a successful save.
     */
    public static void launch(Activity activity, VideoEditPlayerInfo editPlayerInfo, String[] renderNames, int requestCode) {
        GifConvertPreviewActivity.editInfo = editPlayerInfo;
        GifConvertPreviewActivity.renderNames = renderNames;
        Intent i = new Intent(activity, GifConvertPreviewActivity.class);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    public String getActivityAlias() {
        return "GifConvertPreviewActivity";
    }
}
