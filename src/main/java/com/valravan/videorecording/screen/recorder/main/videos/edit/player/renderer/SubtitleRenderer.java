/*
 * Shows the subtitle cue that covers the player's current position in a caption overlay view. Each
 * project change stores the cue list, creates or removes the overlay and registers one progress
 * listener. Progress ticks and the first rendered frame then call drawSubtitle, which finds a cue
 * and passes it, or null, to the view. Drawing waits until the player has rendered once and the
 * size listener has reported a nonzero width and height. Release removes the overlay and clears
 * the rendered flag, so a later rendered callback draws again.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import com.valravan.videorecording.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.CaptionPreviewView;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimHelper;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.List;

/**
 * This renderer is used to render subtitle
 */
public class SubtitleRenderer extends BaseRenderer {

    /**
     * Null when the current project has no subtitles, and after release; drawSubtitle returns at
     * once while it is null.
     */
    private CaptionPreviewView subtitleView;

    /**
     * Kept between ticks so findCue only scans the list when the position leaves this cue's
     * inclusive start to end range.
     */
    private VideoEditPlayerInfo.SubtitleItem currentCue;
    private List<VideoEditPlayerInfo.SubtitleItem> cues;

    /**
     * Passed to TrimHelper.clampTimestamp when drawSubtitle checks how long the current cue lasts.
     */
    private long trimOffset;

    /**
     * Width and height from the size listener; they stay 0 until its first callback, and
     * drawSubtitle skips drawing while either is 0.
     */
    private int[] videoSize = new int[2];

    private boolean playerRendered = false;

    /**
     * Single progress listener, added on the first project change that has subtitles.
     */
    private VideoRenderPlayer.OnProgressUpdateListener progressListener;

    public SubtitleRenderer(final VideoRenderPlayer renderPlayer) {
        super(renderPlayer);

        player.addViewSizeListener(new DuExoGLVideoView.ViewSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                videoSize[0] = width;
                videoSize[1] = height;
            }
        });
        player.addRenderedListener(new ExoMediaPlayer.OnRenderedToSurfaceListener() {
            @Override
            public void onRenderedToSurface() {
                // Only the first rendered frame draws here; after that, progress ticks keep the
                // caption current.
                if (!playerRendered) {
                    playerRendered = true;
                    drawSubtitle(player.getCurrentPosition(), cues);
                }
            }
        });
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo info) {
        // When disabled, the offset, cues and overlay from the last project stay as they were.
        if (!enabled) return;
        trimOffset = TrimHelper.adjustTimestamp(info, player.getDuration());

        // reset current cue.
        currentCue = null;

        final VideoEditPlayerInfo.SubtitleInfo subtitleInfo = info.subtitle;
        // Without a list the overlay is removed; the old cues stay, but the registered listener's
        // draws return early on the null view.
        if (subtitleInfo == null || subtitleInfo.subtitles == null) {
            if (subtitleView != null) {
                player.removeOverlayView(subtitleView);
                subtitleView = null;
            }
            return;
        }
        cues = subtitleInfo.subtitles;

        if (subtitleView == null) {
            // create subtitle view
            subtitleView = new CaptionPreviewView(player.getContext());
            player.addOverlayView(subtitleView);
        }
        // The listener is added once and reads the latest cues on each tick.
        if (progressListener == null) {
            progressListener = new VideoRenderPlayer.OnProgressUpdateListener() {
                @Override
                public void onProgressUpdated(int current, int total) {
                    drawSubtitle(current, cues);
                }
            };
            player.addProgressListener(progressListener);
        }

        // refresh subtitle
        drawSubtitle(player.getCurrentPosition(), cues);
    }

    private void drawSubtitle(int currentTime, List<VideoEditPlayerInfo.SubtitleItem> list) {
        if (subtitleView == null) return;
        if (!playerRendered) {
            Logger.info("SubtitleRender", "draw subtitle before player rendered.");
            return;
        }
        if (videoSize[0] == 0 || videoSize[1] == 0) {
            Logger.info("SubtitleRender", "failed to get video view size.");
            return;
        }
        // Bounds are inclusive: for a 2000 to 5000 cue, time 5000 keeps the cue and 5001 starts a
        // list search.
        if (currentCue == null || currentTime < currentCue.startTime || currentTime > currentCue.endTime) {
            // cue not match, try find from list
            currentCue = findCue(currentTime, list);
        }

        // check valid
        if (currentCue != null && project != null) {
            long startTime = TrimHelper.clampTimestamp(project,
                    currentCue.startTime, trimOffset);
            long endTime = TrimHelper.clampTimestamp(project,
                    currentCue.endTime, trimOffset);
            // A cue whose clamped span is under 1000 is hidden, for example 4500 to 5000 gives
            // 500; clearing it makes the next tick search again.
            if (endTime - startTime < 1000) {
                currentCue = null;
            }
        }

        subtitleView.setCaptionData(currentCue);
    }

    /**
     * Scans in list order, so when cues overlap the first match wins; a null list or no match
     * gives null.
     */
    private VideoEditPlayerInfo.SubtitleItem findCue(int currentTime, List<VideoEditPlayerInfo.SubtitleItem> list) {
        VideoEditPlayerInfo.SubtitleItem s = null;
        if (list == null) return s;

        for (VideoEditPlayerInfo.SubtitleItem item : list) {
            if (currentTime >= item.startTime && currentTime <= item.endTime) {
                s = item;
                break;
            }
        }

        return s;
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        playerRendered = false;

        if (subtitleView != null) {
            player.removeOverlayView(subtitleView);
            subtitleView = null;
        }
    }
}
