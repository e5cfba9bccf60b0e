/*
 * Shows a watermark overlay view that follows the size of the player's overlay layout. The layout
 * listener records width and height and resizes any current view. When a project asks to show the
 * watermark, a fresh view replaces the old one, with its watermark turned off, and is sized from
 * the last layout. Any other project removes the view.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import android.view.View;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.ui.WaterMarkView;

public class ViewSizeRenderer extends BaseRenderer {

    private WaterMarkView overlayView;

    /**
     * Width and height from the last layout callback; they stay 0 until the first one.
     */
    private int[] viewSize = new int[2];

    public ViewSizeRenderer(VideoRenderPlayer renderPlayer) {
        super(renderPlayer);

        renderPlayer.addLayoutListener(new VideoRenderPlayer.OnOverlayLayoutChangeListener() {
            @Override
            public void onOverlayLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Size is taken from the bounds, so left 0 and right 1080 give a width of 1080.
                viewSize[0] = right - left;
                viewSize[1] = bottom - top;
                if (overlayView != null) {
                    overlayView.setSize(viewSize[0], viewSize[1]);
                }
            }
        });
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo info) {
        // When disabled, any overlay already shown stays in place.
        if (!enabled) return;
        if (info.waterMark != null && info.waterMark.show) {
            // A new view is created on every enabled project change; an earlier one is removed
            // here first.
            if (overlayView != null) {
                player.removeOverlayView(overlayView);
            }
            overlayView = new WaterMarkView(player.getContext());
            overlayView.setWatermarkEnabled(false);
            // size if setupped already
            if (viewSize[0] > 0 && viewSize[1] > 0) {
                overlayView.setSize(viewSize[0], viewSize[1]);
            }
            this.player.addOverlayView(overlayView);
        } else {
            if (overlayView != null) {
                player.removeOverlayView(overlayView);
                overlayView = null;
            }
        }
    }
}
