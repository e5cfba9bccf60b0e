/*
 * Shows a full-screen preview of a video with its pending edits applied, then reports back to the
 * launching activity in a way set by a mode chosen at launch. The static launch methods store the
 * edit info, renderers, mode, start position, function name and render flags in static fields, and
 * onCreate reads them, so they must be set before the activity is created. onCreate fixes the
 * orientation from the video's real shape, wires the preview player's listeners and loads the
 * video, and the prepared callback starts playback once at the start position. onPause records the
 * playback position and onStart restores it, while mode 0 also saves the edited video through a
 * cut helper and a progress overlay.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.player.AutoHideControllerView;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.VideoCutHelper;
import com.valravan.videorecording.screen.recorder.main.videos.edit.VideoEditSession;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.speed.Mi5SpeedAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Arrays;

/**
 * Implements the controller's visibility listener so the system bars follow the player's
 * auto-hiding controls.
 */
public class VideoEditPreviewActivity extends BaseActivity implements AutoHideControllerView.VisibilityListener {
    private static final int REQ_CODE_PREVIEW = 2;
    private VideoEditPreviewPlayer player;
    private VideoEditSession editSession;
    private VideoEditProgressView progressView;
    /**
     * Static rather than per instance: start() sets these, and every instance created afterwards
     * reads them, so a later launch replaces the values an open preview sees.
     */
    private static VideoEditPlayerInfo editInfo;
    private static String[] renderers;
    /**
     * True once the player reports prepared; onStart clears it before resetting, and onPause
     * records the position only while it is set.
     */
    private boolean prepared;
    /**
     * Progress over all sections and play state captured in onPause; onStart seeks back only when
     * the position is above zero.
     */
    private int savedPosition;
    private boolean wasPlaying = false;
    // 0: save the edited video here, 1: confirm and return, 2: preview only
    private static int mode = 1;
    private static int startPosition;
    /**
     * Lets the prepared callback start playback and seek to startPosition only the first time;
     * after onStart's reset, restoring the position is left to onStart.
     */
    private boolean startedPlayback = false;
    private static String function;
    private final Mi5SpeedAdapter speedAdapter = new Mi5SpeedAdapter();
    private View loadingView;
    private static int renderFlags;

    public static void launch(Activity activity, VideoEditPlayerInfo playerInfo, String[] renderers, int mode, final String function, final int renderFlags) {
        // Passes request code 1 and start position 0, while launchAt passes REQ_CODE_PREVIEW (2),
        // so results of the two launches arrive with different request codes.
        start(activity, playerInfo, renderers, mode, 0, 1, function, renderFlags);
    }

    public static void launchAt(Activity activity, VideoEditPlayerInfo playerInfo, String[] renderers, int mode, int startPosition, final String function, final int renderFlags) {
        start(activity, playerInfo, renderers, mode, startPosition, REQ_CODE_PREVIEW, function, renderFlags);
    }

    private static void start(final Activity activity, VideoEditPlayerInfo editInfo, String[] renderers, int mode, int startPosition, int requestCode, final String function, final int renderFlags) {
        VideoEditPreviewActivity.editInfo = editInfo;
        VideoEditPreviewActivity.renderers = renderers;
        VideoEditPreviewActivity.mode = mode;
        VideoEditPreviewActivity.startPosition = startPosition;
        VideoEditPreviewActivity.function = function;
        VideoEditPreviewActivity.renderFlags = renderFlags;
        // The intent carries no extras; everything travels in the static fields set above.
        Intent intent = new Intent(activity, VideoEditPreviewActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }


    private void setSystemBarsVisible(boolean visible) {
        int flags = visible ? barsShownFlags : barsHiddenFlags;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Lays content out behind the status and navigation bars while keeping them shown; with
     * LAYOUT_STABLE in both sets, switching to the hidden set does not resize the layout.
     */
    private static final int barsShownFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    // also hides the status and navigation bars in immersive mode
    private static final int barsHiddenFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bars start shown to match the controller, and the screen stays on during the preview.
        setSystemBarsVisible(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaves before inflating when no video name is given; the player then stays null, which
        // is why the later lifecycle methods check it.
        if (editInfo == null || TextUtils.isEmpty(editInfo.name)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_preivew);
        // Runs after setContentView and before loading, because it fixes the orientation from the
        // video's dimensions.
        updateLayoutSize();
        loadingView = findViewById(R.id.preview_video_loading);
        loadingView.setVisibility(View.VISIBLE);
        setupPlayer();
        // Only save mode needs the saving overlay.
        if (mode == 0) {
            initProgressView();
        }
        prepareVideo();
    }

    /**
     * True when the renderer names include "BackgroundRender"; a null array counts as none.
     */
    private boolean hasBackgroundRender(){
        if(renderers != null) {
            return Arrays.asList(renderers).contains("BackgroundRender");
        }
        return false;
    }

    /**
     * With the background renderer and a background bitmap, the width becomes height×16/9, so 1080
     * high gives 1920 wide. Otherwise any rotation other than 0 or 180 swaps width and height, and
     * the crop rect, treated as fractions of the rotated size, scales them. Example: 1920×1080
     * rotated 90 gives 1080×1920; a crop from 0.25 to 0.75 across and 0 to 1 down gives 540×1920,
     * which is portrait.
     */
    private void updateLayoutSize() {
        Dimension dim = FileHelper.getVideoSize(editInfo.name);
        if(hasBackgroundRender() && editInfo.bgImage != null && editInfo.bgImage.bitmap != null){
            dim.setWidth(dim.getHeight()*16 / 9);
        } else {
            VideoEditPlayerInfo.RotationInfo rotation = editInfo.rotation;
            int rotate = rotation != null ? rotation.rotation : 0;
            int realW = rotate == 0 || rotate == 180 ? dim.getWidth() : dim.getHeight();
            int realH = rotate == 0 || rotate == 180 ? dim.getHeight() : dim.getWidth();

            VideoEditPlayerInfo.CropInfo crop = editInfo.crop;
            if (crop != null && crop.cropRect != null) {
                // The int cast truncates, so 0.333 of 1080 gives 359.
                dim.setWidth((int) ((crop.cropRect.right - crop.cropRect.left) * realW));
                dim.setHeight((int) ((crop.cropRect.bottom - crop.cropRect.top) * realH));
            } else {
                dim.setWidth(realW);
                dim.setHeight(realH);
            }
        }
        updateOrientation(dim.getWidth(), dim.getHeight());
    }

    /**
     * Renderers, render flags and edit info are handed to the player first, then the save button
     * is set for the mode and the listeners are attached; refresh() comes last.
     */
    private void setupPlayer() {
        player = (VideoEditPreviewPlayer) findViewById(R.id.durec_video_edit_preview_player);
        player.enableRenderers(renderers);
        player.setTimeRenderFlags(renderFlags);
        player.setVideoEditPlayerInfo(editInfo);
        // Preview-only mode hides the save button, so the click handler below has no branch for
        // it.
        if (mode == 2) {
            player.setSaveButtonVisibility(View.GONE);
        } else if (mode == 1) {
            player.setSaveButtonText(R.string.durec_common_ok);
        } else if (mode == 0) {
            player.setSaveButtonText(R.string.durec_common_save);
        }
        player.setOnSaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm mode returns save_completed at once without cutting anything here.
                if (mode == 1) {
                    setSaveResult();
                    finish();
                    TrimDetailsReporter.reportConfirmVideo(getReportFunction());
                } else if (mode == 0) {
                    // Playback stops before the cut. On success the activity returns
                    // save_completed; on failure the player is reset so the preview can play
                    // again.
                    player.stop();
                    VideoCutHelper.startCut(VideoEditPreviewActivity.this, editInfo.name, editInfo, editSession, progressView, new VideoCutHelper.CutCallback() {
                        @Override
                        public void onSuccess() {
                            setSaveResult();
                            finish();
                        }

                        @Override
                        public void onFailure() {
                            player.reset();
                        }
                    });
                }
            }
        });
        player.addStateListener(new ExoMediaPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int state, int playbackState) {
                // 4: playback ended
                if (playWhenReady && state == 4) {
                    // Rewinds to the start when playback ends while the player is still set to
                    // play.
                    player.rewind();
                }
            }
        });
        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        player.addPreparedListener(new ExoMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ExoMediaPlayer mp) {
                // The loading view is hidden and playback started only on the first preparation.
                if (!startedPlayback && player != null) {
                    startedPlayback = true;
                    loadingView.setVisibility(View.GONE);
                    player.setVisibility(View.VISIBLE);
                    player.start();
                    player.seekSectionsTo(startPosition);
                }
                // prepared is set on every preparation, and the speed adapter starts again each
                // time because onPause releases it.
                prepared = true;
                speedAdapter.startAdaption(editInfo.name, editInfo, player);
            }
        });
        player.addErrorListener(new ExoMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoMediaPlayer mp, Exception e) {
                // Hides the loading view, shows the error dialog and reports the file name
                // together with the exception message.
                loadingView.setVisibility(View.GONE);
                showErrorDialog();
                ReportUtils.reportKeyValueFlagged("video_details", "play_erro", editInfo.name + "_edit_preview_" + e.getMessage(), true);
                return true;
            }
        });

        // Controller show and hide events drive the system bars through onVisibilityChanged.
        player.setOnControllerVisibilityChangeListener(this);
        player.refresh();
    }

    /**
     * The overlay starts hidden and is added over the root layout; its cancel button cancels
     * editSession, which prepareVideo creates on a background thread.
     */
    private void initProgressView() {
        progressView = new VideoEditProgressView(this);
        progressView.setProgressText(R.string.durec_share_saving);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSession.cancel();
            }
        });
        progressView.hideProgress();
        FrameLayout content = (FrameLayout) findViewById(R.id.root);
        content.addView(progressView);
    }

    /**
     * The launcher reads the "save_completed" extra to learn that the edit was confirmed or saved.
     */
    private void setSaveResult() {
        Intent data = new Intent();
        data.putExtra("save_completed", true);
        setResult(RESULT_OK, data);
    }

    private void showErrorDialog() {
        // Skips showing when the activity is already destroyed, since a dialog needs a live
        // window.
        if (isDestroyed()) {
            return;
        }
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View dialogView = inflater.inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) dialogView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.emoji_message)).setText(android.R.string.VideoView_error_text_unknown);

        dialog.setCustomView(dialogView);
        dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Any dismissal, including the button, finishes the activity; touches outside do not
        // cancel the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                VideoEditPreviewActivity.this.finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * In save mode the edit session is built on a background thread, then the video path is set on
     * the main thread because the player is a view; an exception ends in a toast and finish. Modes
     * 1 and 2 set the path directly.
     */
    private void prepareVideo() {
        if (mode == 0) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        editSession = new VideoEditSession(editInfo.name, "preview");
                        if (editSession != null) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    player.setVideoPath(editInfo.name);
                                }
                            });
                        } else {
                            onPrepareFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onPrepareFailed();
                    }
                }
            });
        } else if (mode == 1 || mode == 2) {
            player.setVideoPath(editInfo.name);
        }
    }

    /**
     * Posts to the main thread because the background worker calls it.
     */
    private void onPrepareFailed() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showLongToastRes(R.string.durec_failed_to_edit_video);
                loadingView.setVisibility(View.GONE);
                // finish() runs on the main thread together with the toast.
                VideoEditPreviewActivity.this.finish();
            }
        });
    }

    /**
     * Resets the player each time the activity becomes visible and clears prepared until the next
     * prepared callback. If onPause recorded a position above zero, the player seeks there,
     * restarting only if it was playing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            prepared = false;
            player.reset();
            if (savedPosition > 0) {
                if (wasPlaying) {
                    player.start();
                }
                player.seekSectionsTo(savedPosition);
            }
        }
    }


    /**
     * Captures position and play state only after preparation, so a pause before the video loads
     * keeps the earlier values; the speed adapter is released here and started again on the next
     * preparation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && prepared) {
            savedPosition = player.getAllSectionProgress();
            wasPlaying = player.isVideoPlaying();
        }
        speedAdapter.release();
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Stops the player on every finish path: confirm, save success, error dismissal, failed
     * preparation and back.
     */
    @Override
    public void finish() {
        if (player != null) {
            player.stop();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
        }
        speedAdapter.release();
    }

    /**
     * The controller's VISIBLE shows the bars and INVISIBLE hides them in immersive mode; GONE
     * leaves them unchanged.
     */
    @Override
    public void onVisibilityChanged(int visibility) {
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
        if (player != null) {
            player.refresh();
        }
    }

    /**
     * Chooses portrait for tall frames and whenever either side is zero, landscape otherwise, so a
     * square 1080×1080 video goes landscape.
     */
    private void updateOrientation(int videoW, int videoH) {
        if(videoW < videoH || videoW == 0 || videoH == 0){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * In save mode, back first cancels a save in progress while the overlay is showing; otherwise
     * it returns the current progress over all sections as "position" with RESULT_OK, or 0 when
     * the player is null. Other modes keep whatever result is already set.
     */
    @Override
    public void onBackPressed() {
        if (mode == 0) {
            if (progressView != null && progressView.isShowing()) {
                progressView.performCancel();
                return;
            }
            Intent data = new Intent();
            data.putExtra("position", player != null ? player.getAllSectionProgress() : 0);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    /**
     * Maps the edit function name to a report key with "_preview" appended, so "removeMid" becomes
     * "removemid_preview" and "addPicture" becomes "image_preview"; a null or unknown name gives
     * null.
     */
    private String getReportFunction() {
        String f = null;
        if (TextUtils.equals(function, "trim")) {
            f = "trim";
        } else if (TextUtils.equals(function, "removeMid")) {
            f = "removemid";
        } else if (TextUtils.equals(function, "addMusic")) {
            f = "music";
        } else if (TextUtils.equals(function, "addBgPicture")) {
            f = "picture";
        } else if (TextUtils.equals(function, "addSubtitle")) {
            f = "subtitle";
        } else if (TextUtils.equals(function, "rotate")) {
            f = "rotate";
        } else if (TextUtils.equals(function, "crop")) {
            f = "crop";
        } else if (TextUtils.equals(function, "speed")) {
            f = "speed";
        } else if (TextUtils.equals(function, "introoutro")) {
            f = "introoutro";
        } else if (TextUtils.equals(function, "addPicture")) {
            f = "image";
        }
        if (f != null) {
            f += "_preview";
        }
        return f;
    }

    @Override
    public String getActivityAlias() {
        return "VideoEditPreviewActivity";
    }

}
