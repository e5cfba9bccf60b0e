package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

import com.valravan.videorecording.screen.recorder.utils.Logger;

/**
 * Presenter that flips the stored layout orientation and pushes the matching locations to the
 * view.
 */
public class OrientationToggleComponent extends BaseLayoutPresenter {

    public OrientationToggleComponent(ComponentLayoutView view, LayoutModel callback) {
        super(view, callback);
    }

    @Override
    public boolean isLandscape() {
        return model.isLandscape();
    }

    /**
     * Records the orientation being left as the last one before switching, then sends both single
     * and group locations for the new orientation.
     */
    @Override
    public void toggleOrientation() {
        super.toggleOrientation();

        if (!model.isLandscape()) {
            Logger.info("LiveComponentLayoutPresenter", "toggle location orientation: portrait -> landscape");
            model.setLastLandscape(false);
            model.setLandscape(true);
            // Locations are read after setLandscape, so the model returns the set for the new
            // orientation.
            view.updateLocations(model.getLocations());
            view.updateGroupLocations(model.getGroupLocations(), true);
        } else {
            model.setLastLandscape(true);
            model.setLandscape(false);
            view.updateLocations(model.getLocations());
            view.updateGroupLocations(model.getGroupLocations(), false);
        }
    }

    @Override
    public void restoreLocation() {
        super.restoreLocation();
    }

    // remember the current orientation as the last one
    @Override
    public void syncOrientation() {
        model.setLastLandscape(model.isLandscape());
    }
}
