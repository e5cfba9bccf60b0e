/*
 * Full-screen activity that plays one local video in a LocalVideoPlayer and wires its back, cut,
 * share, delete, pause and completion actions to navigation and reporting. onCreate resolves the
 * video path or URI from the intent on a background thread, then on the main thread picks the
 * orientation from the video size and calls initPlayer; if no path results it finishes with a
 * toast. onPause saves the position and playing flag and onStart restores them; onStart also
 * suspends floating tools and the camera, and onStop starts them again unless the application
 * reports it is stopped. A local broadcast receiver closes the player when the same video is
 * deleted elsewhere.
 */
package com.valravan.videorecording.screen.recorder.main.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.FloatingToolController;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.video.VideoDatabase;
import com.valravan.videorecording.screen.recorder.main.debug.OnePlusDebug;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.videos.VideoDeleter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.module.rate.RateGuideHelper;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.valravan.videorecording.screenrecorder.module.share.ShareIntents;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PlayerActivity extends BaseActivity implements AutoHideControllerView.VisibilityListener {
    private LocalVideoPlayer player;
    private String videoPath;
    private Uri videoUri;
    /**
     * Set together with savedPosition by savePlaybackState and read by restorePlaybackState to
     * decide whether to resume playing after the seek.
     */
    private boolean wasPlayingOnPause = false;
    private int savedPosition;
    /**
     * Guards savePlaybackState so only the first save before the next restore counts.
     */
    private boolean playbackStateSaved;
    /**
     * Starts true and is set false only when the intent carries a plain path; it selects
     * setVideoURI or setVideoPath and whether a delete button is wired.
     */
    private boolean isUriSource = true;
    /**
     * Prevents a second share dialog while one is open; cleared by either share callback.
     */
    private boolean shareInProgress = false;
    /**
     * Set when the user goes to the editor, so onDestroy skips the rate guide.
     */
    private boolean cutRequested;
    private boolean wasPlayingBeforeDelete;
    private String from;

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO".equals(action)) {
                String path = intent.getStringExtra("key_video_path");
                // Only a deletion of the currently shown path closes the player; other deletions
                // are ignored.
                if (TextUtils.equals(path, videoPath)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bars start visible with layout flags only; onVisibilityChanged later toggles immersive
        // mode as the controls fade.
        setSystemBarsVisible(true);
        setContentView(R.layout.durec_player_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // The intent is parsed off the main thread because resolving a content URI to a path may
        // query storage; all view work happens in the main-thread runnable afterwards.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                parseIntent(intent);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty path here covers both an external intent with no data and a
                        // path extra that is missing.
                        if (TextUtils.isEmpty(videoPath)) {
                            finish();
                            ToastUtil.showLongToastRes(PlayerActivity.this, android.R.string.VideoView_error_text_unknown);
                        } else {
                            Dimension videoSize = FileHelper.getVideoSize(videoPath);
                            // Orientation is requested before the player starts so playback begins
                            // in the final orientation.
                            updateOrientation(videoSize.getWidth(), videoSize.getHeight());
                            initPlayer();
                        }
                    }
                });
            }
        });

        // from is read on the main thread while parsing may still be running; it is only used by
        // later callbacks.
        from = intent.getStringExtra("from");
        DuRecorderApplication.getAppContext();

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity.
        registerDeleteReceiver();
    }

    private void parseIntent(Intent intent) {
        final String videoType = intent.getType();
        // Intents whose MIME type contains "video" come from other apps; everything else,
        // including launch, uses the path extra.
        if (!TextUtils.isEmpty(videoType) && videoType.contains("video")) {
            // a video handed over by another app
            final Uri uri = intent.getData();
            if (uri != null) {
                videoUri = uri;
                // A resolved file path is preferred; if resolution fails the URI's own path part
                // is used, which may not be a real file location.
                final String path = FileHelper.getPathFromUri(this, videoUri);
                if (!TextUtils.isEmpty(path)) {
                    videoPath = path;
                } else {
                    videoPath = videoUri.getPath();
                }
            }
            ReportUtils.reportKeyValue("video_details", "play_video_from_ext", "type=" + videoType + ", uri=" + uri + ", path=" + videoPath);
        } else {
            videoPath = intent.getStringExtra("path");
            // Only this branch sets isUriSource false, so external videos keep true even when a
            // file path was resolved.
            isUriSource = false;
        }
    }

    private void initPlayer() {
        player = (LocalVideoPlayer) findViewById(R.id.media_player);
        if (isUriSource) {
            player.setVideoURI(videoUri);
        } else {
            player.setVideoPath(videoPath);
        }
        // Starting right after setting the source plays from 0 because the player's state is not
        // yet 2 or 4.
        player.start();

        player.setOnControllerVisibilityChangeListener(this);

        player.setOnErrorListener(new DuVideoView.ErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra, String message) {
                showPlaybackError(what);
                // The report joins path, source, error codes, message and whether the file still
                // exists with underscores.
                String m = videoPath + "_" + from + "_" + what + "_" + extra + "_" + message + "_" + FileHelper.fileExists(videoPath);
                ReportUtils.reportKeyValueFlagged(
                        "video_details", "play_erro", m, true
                );
                OnePlusDebug.reportPlayError(videoPath, m);
                return true;
            }
        });

        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        player.setOnCutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cutRequested = true;
                MediaNavigator.editVideo(PlayerActivity.this, videoPath, "player");
                // The player is closed as soon as the editor is opened; finish also releases the
                // player.
                finish();
                EventReporter.clickVideoEdit("local_player");
            }
        });

        player.setOnShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first pauses playback and records position, so onCancel can return to the
                // same point.
                savePlaybackState();
                if (shareInProgress) {
                    return;
                }

                shareInProgress = true;
                MediaNavigator.shareVideo(PlayerActivity.this, videoPath, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String from, String method, String shareSet) {
                        shareInProgress = false;
                        ReportUtils.reportKeyValue("local_details", "share", "player_" + from + (TextUtils.isEmpty(method) ? "" : ("_" + method)));
                        ShareIntents.reportWatermarkState(VideoDatabase.hasWatermarkByPath(videoPath));
                        EventReporter.clickVideoShare("local_player");
                    }

                    @Override
                    public void onCancel() {
                        shareInProgress = false;
                        // After savePlaybackState's pause the player state stays 2, so isPaused is
                        // false and a cancel restores playback; after completion the state is 3,
                        // isPaused is true and nothing restores.
                        if (!player.isPaused()) {
                            restorePlaybackState();
                        }
                    }
                });

                ReportUtils.reportKeyValue("record_details", "share_click", "player");
            }
        });

        // Delete is offered only for path-based videos, since URI videos from other apps are not
        // managed here.
        if (!isUriSource) {
            player.setOnDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is kept in a field so the asynchronous delete callbacks know
                    // whether to resume.
                    wasPlayingBeforeDelete = player.isPlaying();
                    if (wasPlayingBeforeDelete) {
                        player.pause();
                    }
                    MediaNavigator.deleteVideo(PlayerActivity.this, videoPath, new VideoDeleter.SingleDeleteCallback() {
                        @Override
                        public void onDeleted() {
                            reportDeleteSuccess();
                            if (wasPlayingBeforeDelete) {
                                // Because pause left the state at 2, this start resumes from the
                                // paused position rather than from 0.
                                player.start();
                            }
                        }

                        @Override
                        public void onDeleteFailed() {
                            reportDeleteFail();
                            if (wasPlayingBeforeDelete) {
                                player.start();
                            }
                        }
                    });
                    reportDelete();
                }
            });
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Videos opened from a notification or dialog show the controls at the end so the
                // user can act on them.
                if (TextUtils.equals(from, "notification") ||
                        TextUtils.equals(from, "dialog")) {
                    player.showDefault();
                }

                // A share dialog is offered at the end of playback, but not when one is already
                // open.
                if (shareInProgress) {
                    return;
                }

                shareInProgress = true;
                MediaNavigator.shareVideo(PlayerActivity.this, videoPath, new ShareDialogHelper.ShareListener() {
                    @Override
                    public void onShared(String from, String method, String shareSet) {
                        shareInProgress = false;
                        ReportUtils.reportKeyValue("record_details", "share_click", "playend_" + from + (TextUtils.isEmpty(method) ? "" : ("_" + method)));
                    }

                    @Override
                    public void onCancel() {
                        shareInProgress = false;
                    }
                });

                ReportUtils.reportKeyValue("record_details", "share_playend_show", null);
            }
        });

        player.setOnPauseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion isPlaying is false, so this branch calls start, which rewinds
                // to 0 because the state is 3.
                if (player.isPlaying()) {
                    player.pause();
                    reportPause();
                } else {
                    player.start();
                    reportResume();
                }
                // The icon is refreshed explicitly because pause and start here do not update it.
                player.updateControls();
            }
        });

        // Margins are set once at init and again on each configuration change.
        player.updateControllerMargins();
    }

    private void showPlaybackError(int what) {
        // 200: not valid for progressive playback
        int res = what == 200 ?
                android.R.string.VideoView_error_text_invalid_progressive_playback :
                android.R.string.VideoView_error_text_unknown;
        CustomDialog dialog = new CustomDialog(PlayerActivity.this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);

        View customView = LayoutInflater.from(getApplicationContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView img = (ImageView) customView.findViewById(R.id.emoji_icon);
        img.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        View titleTv = customView.findViewById(R.id.emoji_title);
        titleTv.setVisibility(View.GONE);
        TextView messageTv = (TextView) customView.findViewById(R.id.emoji_message);
        messageTv.setText(res);
        dialog.setCustomView(customView);
        dialog.setPositiveButton(android.R.string.VideoView_error_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PlayerActivity.this.finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * True keeps only the layout flags, so the bars stay visible over the content. False also
     * hides the navigation and status bars in immersive mode.
     */
    private void setSystemBarsVisible(boolean visible) {
        // The layout flags are the same in both branches, so content size does not jump when the
        // bars hide or show.
        int uiOptions = visible ?
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LiveStatus.isPlayerShowing = true;
        // On the first onStart player may still be null, but savedPosition is 0 then, so
        // restorePlaybackState does not touch it.
        restorePlaybackState();
        suspendFloatingTools();
    }

    private void restorePlaybackState() {
        playbackStateSaved = false;
        // A saved position of 0 skips the restore, so a video paused at its start is not
        // re-seeked.
        if (savedPosition > 0) {
            player.seekTo(savedPosition);
            if (wasPlayingOnPause) {
                player.start();
            }
        }
    }

    private void suspendFloatingTools() {
        Context context = DuRecorderApplication.getAppContext();

        // Floating tools are stopped by numeric feature codes; one of them is stopped only when no
        // live session is running.
        FloatingToolController.stopFeatures(2);
        if (!LiveStatus.living) {
            FloatingToolController.stopFeatures(8);
        }
        FloatingToolController.stopFeatures(4);
        FloatingToolController.stopFeatures(32);

        CameraManager cameraManager = CameraManager.getInstance(context);
        // The camera is suspended while the player is shown; openRecorderFloatingMenu refreshes it
        // when the player is stopped.
        cameraManager.suspend();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here pauses the player, so nothing keeps playing while the activity is in the
        // background.
        savePlaybackState();
    }

    /**
     * The playbackStateSaved guard makes repeated calls, such as share followed by onPause, keep
     * the first saved position.
     */
    private void savePlaybackState() {
        if (!playbackStateSaved && player != null) {
            playbackStateSaved = true;
            savedPosition = player.getCurrentPosition();
            wasPlayingOnPause = player.isPlaying();
            // Pausing also means wasPlayingOnPause is read before the pause changes isPlaying.
            player.pause();
        }
    }

    private void openRecorderFloatingMenu() {
        Bundle stopArgs = new Bundle();
        stopArgs.putBoolean("open_menu", false);
        stopArgs.putString("from", "player");
        stopArgs.putString("brush_type", "drag");
        // Feature code 62 is started with arguments that keep the menu closed and mark the caller
        // as the player.
        FloatingToolController.startFeatures(62, stopArgs);

        CameraManager cm = CameraManager.getInstance(this);
        cm.refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LiveStatus.isPlayerShowing = false;
        // Floating tools return only while the application is not marked as stopped.
        if (!DuRecorderApplication.isStopped()) {
            openRecorderFloatingMenu();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // finish already stops the player, but destruction without finish (for example by the
            // system) still releases it here.
            player.stop();
        }
        // The rate guide appears only for videos opened from a notification or dialog and only
        // when the user did not go on to edit.
        if (!cutRequested && (TextUtils.equals(from, "notification") || TextUtils.equals(from, "dialog"))) {
            RateGuideHelper.showIfEligible(DuRecorderApplication.getAppContext());
        }
        unregisterDeleteReceiver();
    }

    @Override
    public void finish() {
        // Every finish path (back, cut, error dialog dismissal, delete broadcast, missing path)
        // releases the player before the activity closes.
        if (player != null) {
            player.stop();
        }
        super.finish();
    }

    private void updateOrientation(int width, int height) {
        // Wide or square videos with known size go landscape, for example 1920x1080 or 720x720;
        // tall videos and unknown 0 sizes go portrait.
        if (width >= height && width != 0 && height != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().getDecorView().invalidate();
        if (player != null) {
            // Controller margins are recomputed for the new screen shape after rotation.
            player.updateControllerMargins();
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // Only VISIBLE and INVISIBLE change the bars; GONE or any other value leaves them as they
        // are.
        if (visibility == View.VISIBLE) {
            setSystemBarsVisible(true);
        } else if (visibility == View.INVISIBLE) {
            setSystemBarsVisible(false);
        }
    }

    @Override
    public String getActivityAlias() {
        return "player";
    }

    private void registerDeleteReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.capturerecorder.receditor.screen.recorder.action.DELETE_VIDEO");
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver, filter);
    }

    private void unregisterDeleteReceiver() {
        try {
            // Failures while unregistering are swallowed, so onDestroy always completes.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    private void reportPause() {
        ReportUtils.reportKeyValue("video_details", "play_pause", null);
    }

    private void reportResume() {
        ReportUtils.reportKeyValue("video_details", "play_resume", null);
    }

    private void reportDelete() {
        ReportUtils.reportKeyValue("record_details", "local_delete", "player");
    }

    private void reportDeleteSuccess() {
        ReportUtils.reportKeyValue("record_details", "local_delete_success", "player");
    }

    private void reportDeleteFail() {
        ReportUtils.reportKeyValue("record_details", "local_delete_fail", "player");
    }

    public static void launch(Context context, String path, String from) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("from", from);
        // NEW_TASK allows launching from a non-activity context; CLEAR_TOP reuses an existing
        // player in the task by clearing activities above it. No MIME type is set, so parseIntent
        // reads the path extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
