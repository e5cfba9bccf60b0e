/*
 * Plays background-music clips in step with a video timeline. A caller sets the edit model and the
 * clip list, then drives playback through seekTo, syncPosition, pause and stop. Each call maps the
 * video position to the clip whose range covers it, and when that clip changes a fresh BgmPlayer
 * is created for it. The player, the current clip and the state enum are shared by all methods,
 * and stop() clears all three, so any clip switch discards the old player.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.List;

public class VideoEditBgmPlayer {
    private VideoEditPlayerInfo editModel;

    private VideoEditPlayerInfo.MusicItem currentClip;

    private List<VideoEditPlayerInfo.MusicItem> clips;

    private com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer player;

    /**
     * Starts as STOPED with no player; prepare(path) moves it to IDLE, a successful
     * player.prepare() to PREPARED, and start and pause then toggle between PLAYING and PAUSED.
     */
    private PlayState state = PlayState.STOPED;

    private com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer
            .ErrorListener errorListener;

    public void setEditModel(VideoEditPlayerInfo editModel) {
        this.editModel = editModel;
    }

    /**
     * Clearing currentClip makes the next updateClip see a range change, which stops the running
     * player and rebuilds it from the new list.
     */
    public void setClips(List<VideoEditPlayerInfo.MusicItem> clips) {
        this.clips = clips;

        currentClip = null;
    }

    /**
     * Switches to the clip covering position. An empty or missing list stops playback, and a clip
     * with the same range as the current one leaves the player untouched. Otherwise the old player
     * is stopped and, if the new clip has a music path, a new player is created, configured and
     * prepared, ending in PREPARED or, if prepare fails, STOPED.
     */
    private void updateClip(int position) {
        if (clips == null || clips.size() == 0) {
            stop();
            return;
        }

        VideoEditPlayerInfo.MusicItem clip = resolveClip(clips, position);
        if (!ClipUtils.isSameRange(currentClip, clip)) {
            // stop playing current clip
            stop();

            if (clip == null || clip.musicPath == null) {
                return;
            }

            // replace current clip
            currentClip = clip;
            // The stop() call above always sets player to null, so this branch runs on every clip
            // change.
            if (player == null) {
                prepare(currentClip.musicPath);
                // applyClip must run between prepare(path) and player.prepare(), because it acts
                // only in the IDLE state that prepare(path) sets.
                applyClip(currentClip);
                if (!player.prepare()) {
                    stop();
                    return;
                }

                state = PlayState.PREPARED;
            }
        }
    }

    /**
     * start() succeeds only from PREPARED or PAUSED, so seeking within an unchanged clip that is
     * already PLAYING just logs.
     */
    public void seekTo(int position) {
        updateClip(position);
        start();
    }

    /**
     * The current clip is preferred while it still covers position, so overlapping clips don't
     * switch back and forth between matches.
     */
    private VideoEditPlayerInfo.MusicItem
    resolveClip(List<VideoEditPlayerInfo.MusicItem> clips, int position) {
        // check existing clip
        if (ClipUtils.containsPosition(currentClip, position)) {
            return currentClip;
        }

        // find matched clip
        return ClipUtils.findClipAt(clips, position);
    }

    private void applyClip(VideoEditPlayerInfo.MusicItem clip) {
        if (player != null && state == PlayState.IDLE) {
            player.setRange((int) clip.musicStartTime, (int) clip.musicEndTime);
            // Clip volume is halved: a musicVolume of 1.0 plays at 0.5.
            player.setVolume(clip.musicVolume / 2.0F);
            player.setLooping(clip.looper);
        }
    }

    public boolean isPlaying() {
        return state == PlayState.PLAYING;
    }

    /**
     * The error callback reads errorListener when an error occurs, so the listener may be set
     * before or after the player is built.
     */
    private void prepare(String path) {
        player = new com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer();

        player.setPath(path);
        player.setErrorListener(new com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer
                .ErrorListener() {
            @Override
            public void onError(com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer player, Exception e) {
                if (errorListener != null) {
                    errorListener.onError(player, e);
                }
            }
        });

        state = PlayState.IDLE;
    }

    public void setErrorListener(com.valravan.videorecording.screen.recorder.main.player.bgm.BgmPlayer.ErrorListener listener) {
        errorListener = listener;
    }

    private void start() {
        if (player != null && (state == PlayState.PREPARED || state == PlayState.PAUSED)) {
            player.start();
            state = PlayState.PLAYING;
        } else {
            Logger.info("VideoEditBGMPlayer", "BGMPlayer state is not PREPARED!");
        }
    }

    public void pause() {
        if (player != null && state == PlayState.PLAYING) {
            player.pause();
            state = PlayState.PAUSED;
        } else {
            Logger.info("VideoEditBGMPlayer", "Failed to pause,BGMPlayer state is not PLAYING!");
        }
    }

    /**
     * Works in any state, even with no player; it always leaves STOPED with no player and no clip,
     * so the next update must create a new player.
     */
    public void stop() {
        if (player != null) {
            player.stop();
        }

        state = PlayState.STOPED;
        player = null;
        currentClip = null;
    }

    /**
     * Re-aligns the music with the video at position, refreshing the clip only when position has
     * left the current one. The seek offset is the edited position minus the edited left edge of
     * the clip: with no trims, a left edge of 2000 and a position of 5000 give a seek to 3000.
     */
    public void syncPosition(int position) {
        boolean wasPlaying = isPlaying();
        // check clip
        if (!ClipUtils.containsPosition(currentClip, position)) {
            updateClip(position);
        }

        // Reached when no clip covers position or the covering clip has no music path.
        if (currentClip == null || player == null) {
            stop();
            return;
        }

        int time = ((int) toTrimmedPosition(position)) - ((int) toTrimmedPosition(currentClip.positionLeft));
        player.pause();
        player.seekTo(time);
        // Resumes, or starts a newly loaded clip, only if it was playing before this call.
        if (isPlaying()) {
            player.start();
        } else if (wasPlaying) {
            start();
        }
    }

    /**
     * Maps a source-timeline position to its edited position using
     * TimeTrimUtils.getEditedDuration, and raises negative results to 0.
     */
    private long toTrimmedPosition(long origin) {
        long trimmed = TimeTrimUtils.getEditedDuration(editModel, origin);
        if (trimmed < 0) {
            trimmed = 0;
        }

        return trimmed;
    }

    private enum PlayState {
        IDLE, PREPARED, PLAYING, PAUSED, STOPED, ERROR,
    }
}
