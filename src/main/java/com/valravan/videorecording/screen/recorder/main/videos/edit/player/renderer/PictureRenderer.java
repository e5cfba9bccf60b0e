/*
 * Shows project pictures as overlays on the video, each only while the playback position lies
 * within its start and end times. The constructor tracks the view size, waits for the first
 * rendered frame, and adds a non-interactive picture controller's view as an overlay. Each project
 * change reloads the pictures into that controller as deactivated, registers one progress
 * listener, and redraws. drawPictures then activates or deactivates each picture by position and
 * by how much of it survives trimming, and draws nothing until a frame has rendered and the size
 * is non-zero.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import com.valravan.videorecording.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.valravan.videorecording.screen.recorder.main.player.exo.ExoMediaPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture.PictureWallController;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.trim.TrimHelper;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.List;

public class PictureRenderer extends BaseRenderer {
    private PictureWallController pictureLoader;

    private List<VideoEditPlayerInfo.PictureItem> pictures;

    /**
     * Width at index 0 and height at index 1, as last reported by the player; both stay zero until
     * the first report.
     */
    private int[] viewSize = new int[2];

    /**
     * Set by the first rendered frame and cleared by onRelease; drawPictures does nothing while it
     * is false.
     */
    private boolean viewReady = false;
    /**
     * Recomputed on each project change from TrimHelper.adjustTimestamp and passed to
     * clampTimestamp for every picture.
     */
    private long trimOffset;

    /**
     * Single progress listener, added on the first project change that has pictures.
     */
    private VideoRenderPlayer.OnProgressUpdateListener progressListener;

    public PictureRenderer(VideoRenderPlayer player) {
        super(player);

        player.addViewSizeListener(new DuExoGLVideoView.ViewSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                viewSize[0] = width;
                viewSize[1] = height;
            }
        });

        player.addRenderedListener(new ExoMediaPlayer.OnRenderedToSurfaceListener() {
            @Override
            public void onRenderedToSurface() {
                // Only the first render after construction or after a release triggers a draw.
                if (viewReady) return;

                viewReady = true;
                drawPictures(PictureRenderer.this.player.getCurrentPosition(), pictures);
            }
        });
        pictureLoader = new PictureWallController(player.getContext(), null);
        pictureLoader.setInteractive(false);
        player.addOverlayView(pictureLoader.getView());
    }

    @Override
    protected void onProjectChanged(final VideoEditPlayerInfo project) {
        if (!enabled) return;

        // The argument is read without a null check, so attaching a null project throws here.
        trimOffset = TrimHelper.adjustTimestamp(project, player.getDuration());

        VideoEditPlayerInfo.PictureInfo pic = project.pictures;

        // reset pictures
        pictureLoader.clearSelection();

        // Returning here leaves the previous list in the pictures field, which the progress
        // listener keeps iterating.
        if (pic == null || pic.pictures == null) {
            return;
        }

        pictures = pic.pictures;
        // Every picture is added deactivated; drawPictures then decides which ones to show.
        for (VideoEditPlayerInfo.PictureItem item : pictures) {
            pictureLoader.addPictureInfo(item);
            pictureLoader.deactivatePicture(item.id);
        }

        // The listener is added once and reads the latest pictures on each tick.
        if (progressListener == null) {
            progressListener = new VideoRenderPlayer.OnProgressUpdateListener() {
                @Override
                public void onProgressUpdated(int position, int duration) {
                    drawPictures(position, pictures);
                }
            };
            player.addProgressListener(progressListener);
        }

        drawPictures(player.getCurrentPosition(), pictures);
    }

    private void drawPictures(int position, List<VideoEditPlayerInfo.PictureItem> pictures) {
        if (pictures == null) {
            return;
        }

        if (!viewReady) {
            Logger.info("PictureRender", "draw picture before player rendered.");
            return;
        }

        if (viewSize[0] == 0 || viewSize[1] == 0) {
            Logger.info("PictureRender", "failed to get video view size.");
            return;
        }

        for (VideoEditPlayerInfo.PictureItem item : pictures) {
            // The window is inclusive: a picture spanning 2000..4000 is active at both 2000 and
            // 4000 and hidden at 4001.
            if (position < item.startTime || position > item.endTime) {
                // not match timeline
                pictureLoader.deactivatePicture(item.id);
                continue;
            }

            // filter if trimmed
            long start = TrimHelper.clampTimestamp(project, item.startTime, trimOffset);
            long end = TrimHelper.clampTimestamp(project, item.endTime, trimOffset);
            // A picture whose clamped span is under 1000 is hidden: a clamped span of 3500..4200
            // gives 700, so the picture stays off even while position is inside its raw range.
            if (end - start < 1000) {
                pictureLoader.deactivatePicture(item.id);
                continue;
            }

            pictureLoader.activatePicture(item.id);
        }
    }

    @Override
    protected void onRelease() {
        // Only viewReady is reset; the overlay, the listeners and the loaded pictures remain, and
        // the next rendered frame triggers a redraw.
        super.onRelease();

        viewReady = false;
    }
}
