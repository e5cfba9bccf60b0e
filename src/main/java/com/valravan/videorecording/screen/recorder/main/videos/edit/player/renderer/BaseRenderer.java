/*
 * Base for renderers that react to the edited project. attachProject stores the project and calls
 * the onProjectChanged hook, release calls onRelease, and both hooks are empty here. A new
 * renderer starts disabled, and attachProject ignores calls while disabled, leaving the old
 * project in place.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer;

import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;

public class BaseRenderer {
    protected VideoRenderPlayer player;

    protected VideoEditPlayerInfo project;

    protected boolean enabled;

    public BaseRenderer(VideoRenderPlayer player) {
        this.player = player;
    }

    public final void attachProject(VideoEditPlayerInfo project) {
        if (!enabled) return;

        this.project = project;
        onProjectChanged(project);
    }

    public final void release() {
        onRelease();
    }

    protected void onProjectChanged(VideoEditPlayerInfo project) {
    }

    protected void onRelease() {
    }

    /**
     * Disabling does not undo what an earlier attachProject applied; it only blocks later ones.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
