/*
 * Keeps background music in step with the video player through a VideoEditBgmPlayer driven by
 * listeners registered in the constructor. Progress ticks seek the music while the video plays in
 * state 4, completion stops it, and state changes pause it and resync it after a pass through
 * state 3. Project changes set the video volume and the music clips. A music error shows a toast
 * and pauses the video on the UI thread. Every listener does nothing while the renderer is
 * disabled.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoEditBgmPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class BgmRenderer extends BaseRenderer {
    private final VideoEditBgmPlayer bgmPlayer = new VideoEditBgmPlayer();

    // last playback state reported by the video player
    private int lastState = 1;

    public BgmRenderer(VideoRenderPlayer player) {
        super(player);

        // Error handling is posted to the UI thread, where it shows a toast, stops the music and
        // pauses the video.
        bgmPlayer.setErrorListener(new com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer.ErrorListener() {
            @Override
            public void onError(com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer player, Exception e) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToastRes(R.string.durec_play_audio_error);
                        bgmPlayer.stop();
                        BgmRenderer.this.player.pausePlayback();
                    }
                });
            }
        });
        // Runs seekTo on every qualifying tick; seekTo keeps the player while the clip range is
        // unchanged, so ticks inside a clip that is already playing only log, while a PAUSED clip
        // is restarted.
        player.addProgressListener(new VideoRenderPlayer.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdated(int position, int duration) {
                if (!enabled) return;

                if (BgmRenderer.this.player.isVideoPlaying()
                        && lastState == 4) {
                    bgmPlayer.seekTo(position);
                }
            }
        });
        player.addCompletionListener(new ExoMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ExoMediaPlayer p) {
                if (!enabled) return;

                bgmPlayer.stop();
            }
        });
        player.addStateListener(new ExoMediaPlayer.OnStateChangedListener() {
            // Flag belonging to this listener: set by state 3 and consumed by the next state 4.
            boolean seekPending = false;

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int transition) {
                if (!enabled) return;

                lastState = playbackState;

                // Any report without playWhenReady pauses the music; pause only logs if the music
                // is not PLAYING.
                if (!playWhenReady) {
                    bgmPlayer.pause();
                }

                // resync once the player returns to state 4 after state 3
                if (playbackState == 3) {
                    seekPending = true;
                    bgmPlayer.pause();
                }

                if (seekPending && playbackState == 4) {
                    seekPending = false;
                    // The music was paused at state 3, so syncPosition only seeks here; the next
                    // progress tick's seekTo then restarts it from PAUSED.
                    bgmPlayer.syncPosition(BgmRenderer.this.player.getCurrentPosition());
                }
            }
        });
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        applyAudioSettings();
    }

    @Override
    protected void onRelease() {
        bgmPlayer.stop();
    }

    /**
     * Expects a non-null project, since project.music is read directly. Without music the video
     * plays at full volume 1.0 and the clips are cleared. With music but no clips the video gets
     * audioVolume as is. With clips it gets half, so 0.8 becomes 0.4, matching the halving applied
     * to clip volumes.
     */
    private void applyAudioSettings() {
        if (!enabled) return;

        VideoEditPlayerInfo.MusicInfo music = project.music;
        if (music == null) {
            bgmPlayer.stop();
            player.setVolume(1.0F);
            bgmPlayer.setClips(null);
            return;
        }

        if (music.musics == null) {
            bgmPlayer.stop();
            player.setVolume(music.audioVolume);
        } else {
            // Only the clip case sets the edit model, which syncPosition needs to compute edited
            // offsets.
            bgmPlayer.setEditModel(project);
            player.setVolume(music.audioVolume / 2.0F);
        }

        bgmPlayer.setClips(music.musics);
    }
}
