/*
 * Lets the user set one audio track's volume with a seek bar and hear it through an
 * AudioVolumePlayer. show() sets the path and prepares the player in a background task, then shows
 * the dialog through the UI thread only if preparation succeeds. Seek bar changes go straight to
 * the player. Confirm passes the seek bar value divided by 100 to the listener, and any dismissal
 * stops the player and notifies the listener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioVolumePlayer;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class VolumeDialog extends CustomDialog {
    private String audioPath;
    private SeekBar volumeBar;
    private float volume;
    private AudioVolumePlayer audioPlayer;

    private VolumeDialogListener listener;

    public interface VolumeDialogListener {
        void onVolumeConfirmed(float volume);
        void onDismiss();
        void onLoadFailed();
    }

    /**
     * initViews creates the player before the button listeners below can use it.
     */
    public VolumeDialog(Context context, String audioPath, float volume, VolumeDialogListener listener) {
        super(context);

        this.audioPath = audioPath;
        this.listener = listener;
        this.volume = volume;

        View view = LayoutInflater.from(context).inflate(R.layout.durec_volume_dialog, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initViews(view);
        setCustomView(view);
        setTitle(R.string.durec_common_volume);
        setCloseVisible(true);
        setCancelable(true);
        setNegativeButton(R.string.durec_common_preview, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Each preview restarts from the beginning; pressing again while playing pauses.
                if (!audioPlayer.isPlaying()) {
                    setNegativeButtonText(R.string.durec_common_stop);
                    audioPlayer.seekTo(0);
                    audioPlayer.start();
                    TrimDetailsReporter.reportVolumePreview();
                } else {
                    setNegativeButtonText(R.string.durec_common_preview);
                    audioPlayer.pause();
                }
            }
        });
        setPositiveButton(R.string.durec_common_confirm, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Progress becomes volume by dividing by 100, so 80 gives 0.8.
                VolumeDialog.this.volume = volumeBar.getProgress() / 100.0f;
                if (VolumeDialog.this.listener != null) {
                    VolumeDialog.this.listener.onVolumeConfirmed(VolumeDialog.this.volume);
                }
                dismiss();
                TrimDetailsReporter.reportVolumeSave();
            }
        });
        // After confirm, the listener receives onVolumeConfirmed and then onDismiss; other
        // dismissals give only onDismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                audioPlayer.stop();
                if (VolumeDialog.this.listener != null) {
                    VolumeDialog.this.listener.onDismiss();
                }
            }
        });
        setCanceledOnTouchOutside(true);
    }

    /**
     * The player is created first so the seek bar setup below can apply the starting volume to it.
     */
    private void initViews(View contentView) {
        audioPlayer = new AudioVolumePlayer();
        // Completion may arrive on another thread, so only the label reset is posted to the UI
        // thread.
        audioPlayer.setOnCompletionListener(new AudioVolumePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AudioVolumePlayer mp) {
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNegativeButtonText(R.string.durec_common_preview);
                    }
                });
            }
        });
        // An error stops the player, shows a toast and resets the label, but the dialog stays
        // open.
        audioPlayer.setOnErrorListener(new AudioVolumePlayer.OnErrorListener() {
            @Override
            public void onError(final AudioVolumePlayer mp, Exception e) {
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mp.stop();
                        ToastUtil.showToastRes(R.string.durec_play_audio_error);
                        setNegativeButtonText(R.string.durec_common_preview);
                    }
                });

            }
        });

        volumeBar = (SeekBar) contentView.findViewById(R.id.seekbar);
        // A maximum of 200 allows volumes up to 2.0. Progress divided by 100 goes to the player
        // unchanged, so 150 plays at 1.5.
        volumeBar.setMax(200);
        volumeBar.setProgress((int) (volume * 100.0f));
        // Applies the starting volume before any playback.
        audioPlayer.setVolume(volumeBar.getProgress() / 100.0f);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimDetailsReporter.reportVolumeMove("volume");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioPlayer.setVolume(progress / 100.0f);
            }
        });
    }

    @Override
    public void show() {
        // Preparation runs off the UI thread. On failure, onLoadFailed is called from that
        // background task and the dialog is never shown.
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                audioPlayer.setDataSource(audioPath);
                boolean prepared = audioPlayer.prepare();

                if(!prepared) {
                    if (VolumeDialog.this.listener != null) {
                        listener.onLoadFailed();
                    }
                    return;
                }
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VolumeDialog.super.show();
                    }
                });
            }
        });
    }
}
