/*
 * On each project change, pushes the project's crop rectangle to the player, or null to clear the
 * crop when the project or its crop info is absent.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class CropRenderer extends BaseRenderer {
    public CropRenderer(VideoRenderPlayer player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) return;

        // A crop object whose cropRect is null also ends up passing null.
        if (this.project == null
                || this.project.crop == null) {
            player.setCropRect(null);
            return;
        }

        player.setCropRect(this.project.crop.cropRect);
    }
}
