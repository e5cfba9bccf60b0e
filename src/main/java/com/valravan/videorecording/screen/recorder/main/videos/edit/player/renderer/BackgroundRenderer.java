/*
 * Shows the project's background image behind the video. On each project change it hands the
 * player a full-size ImageView holding the bitmap, or null when there is no image, and reuses one
 * ImageView across changes.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class BackgroundRenderer extends BaseRenderer {
    private ImageView backgroundView;

    public BackgroundRenderer(VideoRenderPlayer player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) return;

        // Reads the field set by attachProject just before this call, which is the same object as
        // the argument.
        if (this.project == null
                || this.project.bgImage == null
                || this.project.bgImage.bitmap == null) {
            player.setBackgroundView(null);
            return;
        }

        if (backgroundView == null) {
            backgroundView = createBackgroundView();
        }

        backgroundView.setImageBitmap(this.project.bgImage.bitmap);
        player.setBackgroundView(backgroundView);
    }

    private ImageView createBackgroundView() {
        ImageView view = new ImageView(player.getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_XY stretches the bitmap to fill the view without keeping its aspect ratio.
        view.setScaleType(ImageView.ScaleType.FIT_XY);

        return view;
    }
}
