/*
 * On each project change, passes the project's rotation value to the player's getRectAt, or 0 when
 * the project or its rotation info is absent.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class PositionRenderer extends BaseRenderer {
    public PositionRenderer(VideoRenderPlayer player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditPlayerInfo project) {
        if (!enabled) return;

        // A missing rotation is handled exactly like a rotation of 0.
        if (this.project == null
                || this.project.rotation == null) {
            player.getRectAt(0);
            return;
        }

        VideoEditPlayerInfo.RotationInfo rotation = this.project.rotation;
        player.getRectAt(rotation.rotation);
    }
}
