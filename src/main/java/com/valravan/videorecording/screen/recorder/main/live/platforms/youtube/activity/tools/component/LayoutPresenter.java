/*
 * Drives the component layout screen: it reads and updates a LayoutConfig and reports every change
 * to a LayoutListener. A caller runs setupLayout to choose mode and orientation, updateLocation
 * while components are dragged, and saveCurrentLocation to persist them; positions stay in memory
 * until that save. Builder assembles the config and picks the presenter subclass.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LayoutPresenter {
    protected LayoutConfig config;
    protected LayoutListener listener;

    public LayoutPresenter(LayoutConfig builder, LayoutListener listener) {
        this.config = builder;
        this.listener = listener;
    }

    public void setupLayout() {
        // Mode 1 means no donation goal with a portrait viewer and keeps portrait; every other
        // case is mode 0 and forces landscape. Example: donationGoal true with viewerLandscape
        // false gives mode 0, so applyOrientation(true) overrides the builder's portrait setting.
        int layoutMode = !config.isDonationGoal() && !config.isViewerLandscape() ? 1 : 0;
        listener.onModeChanged(layoutMode);
        applyOrientation(layoutMode == 1 ? false : true);
    }

    public boolean isLandscape(){
        return config.isViewerLandscape();
    }

    /**
     * Orientation must be stored on the config first, because getLocations picks the landscape or
     * portrait map from it before the listener receives that map.
     */
    public void applyOrientation(boolean vLandscape) {
        config.setViewerLandscape(vLandscape);
        listener.onStateChanged(config.isAnchorLandscape(), isLandscape());
        listener.onLocationsChanged(config.getLocations());
    }

    public void updateLocation(int id, float x, float y) {
        Logger.info("LiveComponentLayoutPresenter", "update location:"+x+","+y);
        config.putLocation(id, x, y);
    }

    public void saveCurrentLocation() {
        config.saveLocation(config.isViewerLandscape());
    }

    /**
     * Empty here; BroadcasterLayoutPresenter overrides it to save and then refresh.
     */
    public void refreshLayout() {

    }

    public void close() {
        listener.onClose();
    }

    public void setItemVisible(int id, boolean visible) {
        listener.onItemVisibilityChanged(id, visible);
    }

    /**
     * Both event reports tag the current orientation as horizontal or vertical.
     */
    public void reportDrag() {
        LiveEventReporter.reportEvent("viewer_position_drag",
                isLandscape()?"horizontal":"vertical");
    }

    public void confirmPosition() {
        LiveEventReporter.reportEvent("viewer_position_ok",
                isLandscape()?"horizontal":"vertical");
    }


    public static class Builder {
        private ArrayList<Integer> components;
        private boolean viewerLandscape;
        private boolean anchorLandscape;
        private boolean donationGoal;
        private boolean subGoal;
        private boolean broadcaster;

        public Builder setComponents(ArrayList<Integer> components) {
            this.components = components;
            return this;
        }

        public Builder setSubGoal(boolean isSubGoal) {
            this.subGoal = isSubGoal;
            return this;
        }

        public Builder setViewerLandscape(boolean isLandscape) {
            this.viewerLandscape = isLandscape;
            return this;
        }

        public Builder setAnchorLandscape(boolean isLandscape) {
            this.anchorLandscape = isLandscape;
            return this;
        }

        public Builder setDonationGoal(boolean donationGoal) {
            this.donationGoal = donationGoal;
            return this;
        }

        public Builder setBroadcaster(boolean isBroadcaster) {
            this.broadcaster = isBroadcaster;
            return this;
        }

        /**
         * Copies the collected values into a new LayoutConfig; a broadcaster gets a
         * BroadcasterLayoutPresenter and anyone else an OrientationToggleComponent.
         */
        public LayoutPresenter build(LayoutListener listener) {
            LayoutConfig builder = new LayoutConfig()
                    .setViewerLandscape(viewerLandscape)
                    .setAnchorLandscape(anchorLandscape)
                    .setDonationGoal(donationGoal)
                    .setComponents(components)
                    .setSubGoal(subGoal)
                    .setBroadcaster(broadcaster);

            if(broadcaster){
                return new BroadcasterLayoutPresenter(builder, listener);
            }

            return new OrientationToggleComponent(builder, listener);
        }
    }
}
