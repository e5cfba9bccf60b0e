/*
 * Shows a dialog for mixing a background music track with the video's own audio: two seek bars set
 * the volumes, a switch sets looping, and a range view picks the trimmed part of the music. show()
 * prepares a BgmPlayer for the music on a new thread, and also an AudioVolumePlayer for the
 * original audio when hasMusic is set. It shows the dialog on the UI thread only if preparation
 * succeeds; otherwise the listener gets onLoadFailed. The preview button starts or pauses both
 * players together, and a MessagePoller task keeps setting the audio player's speed from the speed
 * clips while it plays. Confirm passes the range, volumes and loop flag to the listener, and any
 * dismissal stops both players and the poller.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;
import com.valravan.videorecording.screen.recorder.media.audioprocess.AudioVolumePlayer;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.media.util.MessagePoller;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class BgmDialog extends CustomDialog {
    private SeekBar musicSeekBar;
    private SeekBar audioSeekBar;
    private DuSwitchButton loopSwitch;
    private BGMRangePickView rangePickView;

    private View audioItem;
    /**
     * When true, the original-audio player is created and its volume row shown; when false,
     * audioPlayer stays null.
     */
    private boolean hasMusic;

    private String audioPath;
    private AudioVolumePlayer audioPlayer;
    /**
     * Speed segments read by the poller to set the audio player's speed at its current position.
     */
    private List<VideoEditPlayerInfo.SpeedItem> audioClips;

    private String dataSource;
    /**
     * Play range for the original audio, built by casting the music item's left and right
     * positions to int; preview seeks the audio to its first value.
     */
    private Pair<Integer, Integer> initialRange;
    /**
     * Music duration passed as musicDurMs. In loop mode the audio preview plays from
     * initialRange.first to initialRange.first + rangeLength, so a first of 3000 and a length of
     * 10000 give 3000 to 13000.
     */
    private int rangeLength;

    /**
     * Trim area within the music, seeded from musicStartTime and musicEndTime and refreshed from
     * rangePickView by saveRange before preview and confirm.
     */
    private Pair<Integer, Integer> range;
    /**
     * bgmVolume and volume are unscaled values from 0 to 2, matching seek bar progress divided by
     * 100; the players receive half of them through scaleVolume.
     */
    private float bgmVolume;
    private float volume;
    private boolean loop;

    private BgmPlayer previewPlayer;

    private BgmDialogListener listener;

    public interface BgmDialogListener {
        void onConfirm(float audioVolume, float bgmVolume, boolean looping, Pair<Integer, Integer> range);
        void onLoopChanged(boolean looping);
        void onLoadFailed();
    }

    // ticker
    private MessagePoller ticker = new MessagePoller();
    /**
     * Polling task that returns true when there is no audio player or it is not playing. Otherwise
     * it looks up the speed for the player's current position in audioClips, applies it, and
     * returns false.
     */
    private MessagePoller.PollTask tickerTask = new MessagePoller.PollTask(200, 200) {
        @Override
        public boolean poll(Object o) {
            AudioVolumePlayer audioPlayer  = BgmDialog.this.audioPlayer;
            if (audioPlayer == null || !audioPlayer.isPlaying()) {
                return true;
            }

            float speed = TimeTrimUtils.speedAt(audioPlayer.getPositionMs(), audioClips);
            audioPlayer.setSpeed(speed);
            return false;
        }
    };

    public BgmDialog(Context context,
                     String audioPath,
                     float audioVolume,
                     List<VideoEditPlayerInfo.SpeedItem> audioClips,
                     boolean hasMusic,
                     int musicDurMs,
                     VideoEditPlayerInfo.MusicItem musicItem,
                     BgmDialogListener listener) {
        super(context);

        this.audioPath = audioPath;
        this.volume = audioVolume;
        this.audioClips = audioClips;
        this.hasMusic = hasMusic;
        this.rangeLength = musicDurMs;

        // musicItem is dereferenced right away, so it must not be null.
        this.dataSource = musicItem.musicPath;
        // playRange
        this.initialRange = new Pair<>((int) musicItem.positionLeft,
                (int) musicItem.positionRight);
        // trim area
        this.range = new Pair<>((int) musicItem.musicStartTime,
                (int) musicItem.musicEndTime);

        this.bgmVolume = musicItem.musicVolume;
        this.loop = musicItem.looper;
        this.listener = listener;

        setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_bgm_dialog_width));
        View view = LayoutInflater.from(context).inflate(R.layout.durec_bgm_dialog, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCustomView(view);

        initViews(view);

        setTitle(R.string.durec_background_music);
        setCloseVisible(true);
        setCanceledOnTouchOutside(true);
        // The preview button works as a toggle: it starts playback only when nothing is playing,
        // and otherwise pauses and resets the label.
        setNegativeButton(R.string.durec_common_preview, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (audioPlayer != null) {
                    // Playback starts only if neither player is running; if either one is running,
                    // both are paused.
                    if (!audioPlayer.isPlaying() && !previewPlayer.isPlaying()) {
                        // Reads the range currently picked so the preview plays the user's latest
                        // choice.
                        saveRange();

                        // With looping on, the audio range stretches rangeLength past its start
                        // instead of ending at initialRange.second.
                        if (loop) {
                            audioPlayer.setPlayRange(new Pair<>(initialRange.first, initialRange.first + rangeLength));
                        } else {
                            audioPlayer.setPlayRange(initialRange);
                        }
                        audioPlayer.seekTo(initialRange.first);
                        audioPlayer.start();
                        if (range != null) {
                            previewPlayer.setRange(range);
                        }
                        previewPlayer.seekTo(0);
                        previewPlayer.start();
                        ((CustomDialog) dialogInterface).setNegativeButtonText(R.string.durec_common_stop);
                        TrimDetailsReporter.reportMusicPreview();
                        // The range view stays disabled while previewing. Stop, completion and
                        // pausePreviews enable it again.
                        rangePickView.setEnabled(false);

                        // The speed poller runs only in this combined preview, because only the
                        // original audio player has its speed adjusted.
                        ticker.schedule(tickerTask);
                    } else {
                        audioPlayer.pause();
                        previewPlayer.pause();
                        ((CustomDialog) dialogInterface).setNegativeButtonText(R.string.durec_common_preview);
                        rangePickView.setEnabled(true);

                        ticker.cancel(tickerTask);
                    }
                } else {
                    // Without original audio, the button toggles only the music player.
                    if (previewPlayer.isPlaying()) {
                        previewPlayer.pause();
                        ((CustomDialog) dialogInterface).setNegativeButtonText(R.string.durec_common_preview);
                        rangePickView.setEnabled(true);
                    } else {
                        saveRange();

                        if (range != null) {
                            previewPlayer.setRange(range);
                        }
                        previewPlayer.seekTo(0);
                        previewPlayer.start();
                        ((CustomDialog) dialogInterface).setNegativeButtonText(R.string.durec_common_stop);
                        TrimDetailsReporter.reportMusicPreview();
                        rangePickView.setEnabled(false);
                    }
                }
            }
        });
        setPositiveButton(R.string.durec_common_confirm, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The range is refreshed before it is checked, so the check sees what the user
                // picked.
                saveRange();

                // An empty or inverted range, such as 5000 to 5000, shows a toast and keeps the
                // dialog open.
                if (range.second - range.first <= 0) {
                    ToastUtil.showLongToastRes(R.string.durec_music_duration_limit_prompt);
                    return;
                }
                // The audio volume is read from its seek bar only when hasMusic is set; otherwise
                // the constructor's value is passed on. A progress of 150 becomes 1.5.
                if (hasMusic) {
                    volume = audioSeekBar.getProgress() / 100.0f;
                    bgmVolume = musicSeekBar.getProgress() / 100.0f;
                } else {
                    bgmVolume = musicSeekBar.getProgress() / 100.0f;
                }
                if (BgmDialog.this.listener != null) {
                    BgmDialog.this.listener.onConfirm(volume, bgmVolume, loop, range);
                }
                dismiss();
            }
        });
        // Runs on every dismissal, whether by confirm, close or outside touch. onLoopChanged
        // therefore reports the switch state even when nothing was confirmed.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                previewPlayer.stop();
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
                if (BgmDialog.this.listener != null) {
                    BgmDialog.this.listener.onLoopChanged(loop);
                }

                // stop the ticker
                if (ticker != null) {
                    ticker.cancel(tickerTask);
                }
            }
        });
    }

    /**
     * Both players are created before the listeners below are attached, because those listeners
     * call into the players. setProgress runs before each listener is attached, so the initial
     * values fire no callback.
     */
    private void initViews(View contentView) {
        audioItem = contentView.findViewById(R.id.bgm_audio_item);
        musicSeekBar = (SeekBar) contentView.findViewById(R.id.bgm_music_seekbar);
        audioSeekBar = (SeekBar) contentView.findViewById(R.id.bgm_audio_seekbar);
        loopSwitch = (DuSwitchButton) contentView.findViewById(R.id.bgm_loop_switch);
        loopSwitch.setChecked(loop);

        rangePickView = (BGMRangePickView) contentView.findViewById(R.id.bgm_range_panel);
        // Play BGM
        initPlayer();
        // Play original audio
        initAudioPlayer();

        // A maximum of 200 lets volumes reach 2.0. For example, a volume of 1.0 gives progress
        // 100, and the player then receives 0.5.
        musicSeekBar.setMax(200);
        musicSeekBar.setProgress((int) (bgmVolume * 100.0f));
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging updates the music preview and the range view at once, using the halved
                // value.
                previewPlayer.setVolume(scaleVolume(progress / 100.0f));
                rangePickView.setAudioVolume(scaleVolume(progress / 100.0f));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimDetailsReporter.reportMusicMove();
            }
        });

        audioSeekBar.setMax(200);
        audioSeekBar.setProgress((int) (volume * 100.0f));
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioPlayer.setVolume(scaleVolume(progress / 100.0f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrimDetailsReporter.reportVolumeMove("music");
            }
        });

        loopSwitch.setOnCheckedChangeListener(new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton checkView, boolean isChecked) {
                // The music player's looping changes at once. The audio player's play range picks
                // up the new loop flag only at the next preview start.
                loop = isChecked;
                previewPlayer.setLooping(loop);
            }
        });

        rangePickView.setDataSource(dataSource);
        rangePickView.setAudioVolume(scaleVolume(bgmVolume));

        if (range != null) {
            rangePickView.setRange(range);
        }
    }

    /**
     *  Halves the volume value, whose seek bars run up to 2.
     */
    private float scaleVolume(float f) {
        return f / 2f;
    }

    /**
     * Builds the music player with the halved volume and the loop flag. Its path and range are set
     * later, in show().
     */
    private void initPlayer() {
        previewPlayer = new BgmPlayer();
        previewPlayer.setVolume(scaleVolume(bgmVolume));
        previewPlayer.setLooping(loop);
        previewPlayer.setCompletionListener(new BgmPlayer.CompletionListener() {
            @Override
            public void onCompletion(BgmPlayer player) {
                onPlaybackComplete();
            }
        });
    }

    /**
     * Called when either player completes. It pauses whichever one is still playing, then resets
     * the button and range view on the UI thread.
     */
    private void onPlaybackComplete() {
        if (previewPlayer.isPlaying()) {
            previewPlayer.pause();
        }
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }

        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNegativeButtonText(R.string.durec_common_preview);
                rangePickView.setEnabled(true);
            }
        });
    }

    /**
     * Builds the original-audio player only when hasMusic is set. A playback error reports
     * onLoadFailed and closes the dialog on the UI thread.
     */
    private void initAudioPlayer() {
        if (!hasMusic) {
            return;
        }

        audioPlayer = new AudioVolumePlayer();
        audioPlayer.setOnCompletionListener(new AudioVolumePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AudioVolumePlayer mp) {
                onPlaybackComplete();
            }
        });
        audioPlayer.setOnErrorListener(new AudioVolumePlayer.OnErrorListener() {
            @Override
            public void onError(AudioVolumePlayer mp, Exception e) {
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            BgmDialog.this.listener.onLoadFailed();
                        }
                        dismiss();
                    }
                });
            }
        });
    }

    /**
     * Copies the range currently shown in the range view into range.
     */
    private void saveRange() {
        range = rangePickView.getRange();
    }

    /**
     * Shows the original-audio volume row only when split is true; otherwise the row takes no
     * space.
     */
    private void setItemVisible(boolean split) {
        if (split) {
            audioItem.setVisibility(View.VISIBLE);
        } else {
            audioItem.setVisibility(View.GONE);
        }
    }

    /**
     * Public hook that pauses both players and restores the idle button state. It touches views,
     * so it belongs on the UI thread.
     */
    public void pausePreviews() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
        if (previewPlayer != null) {
            previewPlayer.pause();
        }
        setNegativeButtonText(R.string.durec_common_preview);
        rangePickView.setEnabled(true);
    }

    /**
     * Loading and preparing run on a separate thread, and the real show happens on the UI thread
     * only after both succeed.
     */
    @Override
    public void show() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                previewPlayer.setPath(dataSource);

                if (range != null) {
                    previewPlayer.setRange(range);
                }
                previewPlayer.setVolume(scaleVolume(bgmVolume));

                // When audioPlayer exists, its prepare result replaces the music player's result,
                // so only the audio outcome decides whether the dialog appears.
                boolean audioPrepared = previewPlayer.prepare();
                if (audioPlayer != null) {
                    // Prepare audio player
                    audioPlayer.setDataSource(audioPath);
                    audioPlayer.setVolume(scaleVolume(volume));
                    audioPrepared = audioPlayer.prepare();
                }

                // On failure the dialog is never shown, and the listener is told on the UI thread.
                if (!audioPrepared) {
                    ThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadFailed();
                            }
                        }
                    });
                    return;
                }
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The audio row's visibility is set just before the dialog appears.
                        setItemVisible(hasMusic);
                        BgmDialog.super.show();
                    }
                });
            }
        }, "BGM Thread").start();
    }
}
