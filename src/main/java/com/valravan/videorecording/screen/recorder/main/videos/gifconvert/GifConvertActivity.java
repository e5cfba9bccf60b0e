/*
 * Lets the user pick a range of a video and convert it to a GIF. The video path arrives as an
 * intent extra and a player loads it. The first time the player is prepared, a background task
 * grabs thumbnails for the range picker and then enables preview. The picker's seek, convert and
 * preview requests come back through a GifConvertOperation, and conversion is handed to
 * GifConvertManager with a fresh GifConverter and the progress view. The converting and cancelled
 * flags gate the back key and the cancel button.
 */
package com.valravan.videorecording.screen.recorder.main.videos.gifconvert;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.player.exo.ExoGLVideoPlayer;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.valravan.videorecording.screen.recorder.media.ThumbnailGrabber;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.IOException;

public class GifConvertActivity extends BaseActivity implements View.OnClickListener {

    private View loadingView;
    private GifConvertView gifConvertView;
    private ExoGLVideoPlayer player;
    private VideoEditProgressView progressView;

    private GifConverter converter;
    private String videoPath;
    private long videoDuration;
    /**
     * Player position saved in onPause and sought back to in onResume; zero means there is nothing
     * to restore.
     */
    private int playbackPosition;

    /**
     * True from startConvert until a convert callback clears it; while it is true, back cancels
     * the conversion instead of leaving.
     */
    private boolean converting;
    /**
     * Set on the first cancel tap so later taps during the same conversion do not call cancel
     * again; startConvert and onFinished clear it.
     */
    private boolean cancelled;
    /**
     * Becomes true on the first onPrepared. It limits frame extraction to that first preparation
     * and gates startPlayback and pausePlayback.
     */
    private boolean playerReady = false;
    /**
     * Makes the first onResume skip resetPlayer, because initPlayer has only just given the player
     * its path.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no usable path the activity shows a toast and finishes without ever setting its
        // content view, so every view field stays null. The null checks in the lifecycle methods
        // cover that case.
        if (!loadIntentData()) {
            showErrorAndFinish();
        } else {
            setContentView(R.layout.durec_gif_convert_layout);
            initViews();
        }
    }

    private void showErrorAndFinish() {
        ToastUtil.showLongToastRes(android.R.string.VideoView_error_text_unknown);
        finish();
    }

    private boolean loadIntentData() {
        String videoPath = getIntent().getStringExtra("extra_video_path");
        // TextUtils.isEmpty treats both a missing extra (null) and an empty string as no video.
        if (TextUtils.isEmpty(videoPath)) {
            return false;
        }

        this.videoPath = videoPath;
        return true;
    }

    private void initViews() {
        loadingView = findViewById(R.id.gif_convert_loading);
        // The loading view stays up until the player reports either prepared or an error.
        loadingView.setVisibility(View.VISIBLE);

        initTitleBar();
        initPlayer();
        initProgress();

        gifConvertView = (GifConvertView) findViewById(R.id.gif_converter_view);
        // Preview stays disabled until prepareFrames has filled in the thumbnails and the
        // duration.
        gifConvertView.setPreviewBtnEnabled(false);
        gifConvertView.setGifConvertOperation(new GifConvertView.GifConvertOperation() {
            @Override
            public void onSeek(int position) {
                player.seekToPosition(position);
            }

            @Override
            public void onConvert() {
                startConvert();
            }

            @Override
            public void onPreview() {
                openPreview();
            }
        });
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.durec_title);
        title.setText(R.string.durec_video_to_gif);
        View backBtn = findViewById(R.id.durec_back);
        backBtn.setOnClickListener(this);
    }

    private void initPlayer() {
        player = (ExoGLVideoPlayer) findViewById(R.id.gif_converter_player);
        player.setAutoPlay(false);
        player.setOnPreparedListener(new ExoMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ExoMediaPlayer exoMediaPlayer) {
                // The duration is stored before prepareFrames runs, because extractFrames sizes
                // both the picker and the thumbnail steps from it.
                videoDuration = exoMediaPlayer.getDuration();
                loadingView.setVisibility(View.GONE);
                // Only the first preparation extracts frames. Any later onPrepared call just
                // refreshes the duration and hides the loading view.
                if (!playerReady) {
                    prepareFrames();
                }
                playerReady = true;
            }
        });
        player.setOnPlayBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        player.setOnCompletionListener(new ExoMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer exoMediaPlayer) {
                player.handleCompletion();
            }
        });
        player.setOnErrorListener(new ExoMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(ExoMediaPlayer exoMediaPlayer, Exception e) {
                // Returning true marks the error as handled. The dialog then finishes the activity
                // once it is dismissed.
                loadingView.setVisibility(View.GONE);
                showFailDialog();
                return true;
            }
        });
        player.setVideoPath(videoPath);
    }

    private void initProgress() {
        progressView = (VideoEditProgressView) findViewById(R.id.gif_convert_progress);
        progressView.setProgressText(R.string.durec_gif_saving);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cancelled) {
                    cancelConvert();
                }
                cancelled = true;
            }
        });
    }

    private void prepareFrames() {
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Thumbnails are grabbed off the UI thread, and the resulting state is applied
                // back on the UI thread.
                try {
                    extractFrames();
                    ThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have been closed while frames were being extracted;
                            // in that case the views are left untouched.
                            if (isFinishing() || isDestroyed()) {
                                Logger.info("EditVideoActivity", "EditVideoActivity is finishing or destroyed");
                                return;
                            }
                            gifConvertView.setVideoInfo(videoDuration);
                            gifConvertView.setPreviewBtnEnabled(true);
                        }
                    });
                } catch (IOException e) {
                    // An IOException from the grabber aborts the screen with the generic error
                    // toast.
                    ThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            showErrorAndFinish();
                        }
                    });
                }
            }
        });
    }

    private void extractFrames() throws IOException {
        ThumbnailGrabber thumbGrabber = new ThumbnailGrabber();
        thumbGrabber.setMaxSmallWidth(360);
        thumbGrabber.setDataSource(videoPath);

        // The picker maximum is set to the raw duration, and old thumbnails are cleared before new
        // ones are added.
        gifConvertView.setMax((int) videoDuration);
        gifConvertView.clearThumbnails();

        int maxFrameCount = 10;
        // The span is the duration times 1000, stepped in tenths. That product is a multiple of
        // 10, so the step divides it exactly and any positive duration yields exactly 10
        // thumbnails with a step of at least 100. For example, a duration of 4000 gives a span of
        // 4000000 and a step of 400000, with grabs at 0, 400000, …, 3600000. A duration of zero
        // skips the loop.
        for (long at = 0; at < videoDuration * 1000 ; at += videoDuration * 1000 / maxFrameCount) {
            Bitmap thumb = thumbGrabber.getThumbnailAt(at, false);
            gifConvertView.setThumbnail(thumb);
        }

        thumbGrabber.release();
    }

    private void showFailDialog() {
        // No dialog is built once the activity has been destroyed.
        if (isDestroyed()) {
            return;
        }

        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        View view = LayoutInflater.from(getApplicationContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.emoji_icon);
        imageView.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView textView = (TextView) view.findViewById(R.id.emoji_message);
        textView.setText(android.R.string.VideoView_error_text_unknown);
        dialog.setCustomView(view);
        dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Cancelling a dialog also dismisses it, so the button and the back key both end in
        // finish(); touches outside the dialog are ignored.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_back) {
            onBackPressed();
        }
    }

    private void startPlayback() {
        // Both playback helpers do nothing until the player has been prepared once.
        if (player != null && playerReady) {
            player.start();
            player.updateControls();
        }
    }

    private void pausePlayback() {
        if (player != null && playerReady) {
            player.pause();
            player.updateControls();
        }
    }

    private void openPreview() {
        pausePlayback();

        Pair<Long, Long> trimRange = gifConvertView.getRange();
        VideoEditPlayerInfo playerInfo = new VideoEditPlayerInfo();
        playerInfo.name = videoPath;
        playerInfo.trim = new VideoEditPlayerInfo.TrimInfo();
        playerInfo.trim.startTime = trimRange.first;
        playerInfo.trim.endTime = trimRange.second;
        // The selected range is passed as the trim start and end. Request code 279 lets
        // onActivityResult close this screen when the preview returns RESULT_OK.
        GifConvertPreviewActivity.launch(this, playerInfo, new String[0], 279);
        reportTrimPlay();
    }

    private void startConvert() {
        // Any earlier conversion is cancelled before a new GifConverter replaces the reference,
        // because cancelConvert only reaches the converter currently held.
        pausePlayback();
        cancelConvert();

        converting = true;
        // Clearing cancelled lets the progress view's cancel button act once for this run.
        cancelled = false;
        converter = new GifConverter();
        GifConvertManager.convert(this, videoPath,
                gifConvertView.getRange(), converter, progressView, convertCallback);
    }

    private void cancelConvert() {
        if (converter != null) {
            converter.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the preview launched in openPreview closes this screen as
        // well; any other result leaves it open.
        if (requestCode == 279 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player is stopped in onStop, so every resume after the first resets it before use.
        if (!firstResume) {
            resumePlayer();
        }
        // The check on a positive position skips the seek on the first run, when nothing has been
        // saved yet.
        if (player != null && playbackPosition > 0) {
            player.seekToPosition(playbackPosition);
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because the player stops here, returning to the screen relies on resetPlayer in
        // onResume.
        stopPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the progress view, cancels any running conversion and stops the player. The null
        // checks cover the early-finish path from onCreate.
        if (progressView != null) {
            progressView.hideProgress();
        }
        cancelConvert();
        stopPlayer();
    }

    private void stopPlayer() {
        if (player != null) {
            player.stop();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.resetPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // While a conversion runs, back only cancels it and keeps the screen. If the range has
        // unsaved changes, back asks first; otherwise it leaves normally.
        if (converting) {
            cancelConvert();
        } else if (gifConvertView.canSaveChanges()) {
            showSaveQuery();
        } else {
            super.onBackPressed();
        }
    }

    private void showSaveQuery () {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        View view = LayoutInflater.from(getApplicationContext()).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.durec_share_guide_dialog_img);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = (TextView) view.findViewById(R.id.emoji_message);
        messageView.setText(R.string.durec_cut_save_query);
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Save dismisses the dialog and then runs the same conversion as the convert
                // button.
                startConvert();
            }
        });
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Giving up reports the trim cancel and closes the screen without converting.
                dialogInterface.dismiss();
                TrimDetailsReporter.reportTrimCancel();
                finish();
            }
        });
        // Touching outside only dismisses the dialog, and the dismiss listener does nothing, so
        // the user stays on this screen.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
            }

        });
        dialog.show();
    }

    private void reportTrimPlay() {
        ReportUtils.reportKeyValue("trim_details", "play_selected", null);
    }

    @Override
    public String getActivityAlias() {
        return "gif-convert";
    }

    /**
     * onSuccess also closes the screen. onFinished clears both flags so that back and cancel
     * behave as idle again. onFailure clears only converting.
     */
    private GifConvertManager.GifConvertCallback convertCallback = new GifConvertManager.GifConvertCallback() {
        @Override
        public void onSuccess() {
            converting = false;
            finish();
        }

        @Override
        public void onFinished() {
            converting = false;
            cancelled = false;
        }

        @Override
        public void onFailure() {
            converting = false;
        }
    };

    public static void start(Context context, String video) {
        Intent intent = new Intent(context, GifConvertActivity.class);
        intent.putExtra("extra_video_path", video);
        // FLAG_ACTIVITY_NEW_TASK allows callers to pass a non-activity context, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
