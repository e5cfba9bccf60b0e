package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

import com.valravan.videorecording.screen.recorder.utils.Logger;

/**
 * Presenter for the viewers' layout: rotating flips the stored layout orientation in place and
 * pushes the matching locations to the view, without turning the screen.
 */
public class OrientationToggleComponent extends LayoutPresenter {

    public OrientationToggleComponent(LayoutConfig model, LayoutListener view) {
        super(model, view);
    }

    @Override
    public boolean isLandscape() {
        return config.isViewerLandscape();
    }

    /**
     * Saves the locations of the orientation being left, then sends the locations of the new one.
     */
    @Override
    public void refreshLayout() {
        super.refreshLayout();
        saveCurrentLocation();

        if (!config.isViewerLandscape()) {
            Logger.info("LiveComponentLayoutPresenter", "toggle location orientation: portrait -> landscape");
            // Locations are read after the orientation is set, so the model returns the set for
            // the new orientation.
            applyOrientation(true);
        } else {
            applyOrientation(false);
        }
    }
}
