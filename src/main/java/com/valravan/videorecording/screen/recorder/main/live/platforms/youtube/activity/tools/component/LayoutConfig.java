/*
 * Holds the settings for the live component layout and a map from component id (1, 2, 4, 8, 16) to
 * a RectF position for each orientation. getLocations loads the map for the current viewer
 * orientation from LiveToolsPrefs on first use, putLocation edits that cached map as components
 * are dragged, and saveLocation writes ids 1, 2, 4 and 8 back to prefs. Prefs are read and written
 * under a flag that is true for viewers and false for the broadcaster, so each role keeps its own
 * saved positions.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

import android.graphics.RectF;
import android.util.SparseArray;

import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LayoutConfig {
    /**
     * Both maps are filled once by getLocations and then reused; calling setComponents afterwards
     * does not rebuild them, and putLocation edits them in place.
     */
    private SparseArray<RectF> landscapeRects;
    private SparseArray<RectF> portraitRects;
    private ArrayList<Integer> components;
    private boolean viewerLandscape;
    private boolean anchorLandscape;

    private boolean subGoal;
    private boolean donationGoal;

    private boolean broadcaster;

    public LayoutConfig setComponents(ArrayList<Integer> components) {
        this.components = components;
        return this;
    }

    /**
     * Reads the saved rect for each id in components from the landscape or portrait getter in
     * LiveToolsPrefs; the chat id 16 uses one getter that takes the orientation. A null list gives
     * an empty map.
     */
    private SparseArray<RectF> buildLocations(ArrayList<Integer> components, boolean isDonationGoal, boolean vLandscape) {
        if(components == null){
            return new SparseArray<>();
        }

        SparseArray<RectF> array = new SparseArray<>();
        RectF rect = null;
        for (int i = 0; i < components.size(); i++) {
            switch (components.get(i)) {
                case 4:
                    rect = vLandscape? LiveToolsPrefs.getGoalLandscapeRect(isDonationGoal): LiveToolsPrefs.getGoalPortraitRect(isDonationGoal);
                    break;
                case 2:
                    rect = vLandscape? LiveToolsPrefs.getRankLocationRect(isDonationGoal): LiveToolsPrefs.getRankPortraitRect(isDonationGoal);
                    break;
                case 1:
                    rect = vLandscape? LiveToolsPrefs.getRewardInfoRect(isDonationGoal): LiveToolsPrefs.getRewardInfoPortraitRect(isDonationGoal);
                    break;
                case 8:
                    rect = vLandscape? LiveToolsPrefs.getLiveInfoLanRect(): LiveToolsPrefs.getLiveInfoPortRect();
                    break;
                case 16:
                    rect = LiveToolsPrefs.getChatViewRect(vLandscape);
                    break;
                default:
                    break;
            }
            array.put(components.get(i), rect);
        }

        return array;
    }

    public LayoutConfig setViewerLandscape(boolean isLandscape) {
        this.viewerLandscape = isLandscape;
        return this;
    }

    public LayoutConfig setAnchorLandscape(boolean isLandscape) {
        this.anchorLandscape = isLandscape;
        return this;
    }

    public LayoutConfig setSubGoal(boolean isSubGoal) {
        this.subGoal = isSubGoal;
        return this;
    }

    public LayoutConfig setDonationGoal(boolean donationGoal) {
        this.donationGoal = donationGoal;
        return this;
    }

    public LayoutConfig setBroadcaster(boolean isBroadcaster) {
        this.broadcaster = isBroadcaster;
        return this;
    }

    /**
     * The flag passed as isDonationGoal is !isBroadcaster(), and the local viewerDonationGoal
     * holds the viewer orientation, which picks both the cache and the getters. Example: a viewer
     * in landscape builds landscapeRects once with flag true; switching to portrait builds
     * portraitRects separately, and switching back returns the same landscape instance.
     */
    public SparseArray<RectF> getLocations() {
        boolean viewer = !isBroadcaster();
        boolean viewerDonationGoal = isViewerLandscape();

        if(viewerDonationGoal){
            if(landscapeRects == null){
                landscapeRects = buildLocations(components, viewer, viewerDonationGoal);
            }

            return landscapeRects;
        }

        if(portraitRects == null){
            portraitRects = buildLocations(components, viewer, viewerDonationGoal);
        }

        return portraitRects;
    }

    public boolean isViewerLandscape() {
        return viewerLandscape;
    }

    public boolean isAnchorLandscape() {
        return anchorLandscape;
    }

    public boolean isDonationGoal() {
        return donationGoal;
    }

    public boolean isBroadcaster() {
        return broadcaster;
    }

    /**
     * Only left and top carry the dragged position; right and bottom become -1, replacing any
     * stored size. Example: putLocation(2, 10f, 20f) stores RectF(10, 20, -1, -1) under id 2 in
     * the map for the current orientation.
     */
    public void putLocation(int viewId, float x, float y) {
        final SparseArray<RectF> rectFSparseArray = getLocations();
        rectFSparseArray.put(viewId, new RectF(x, y, -1, -1));
    }

    /**
     * The rects come from getLocations, which follows the viewer orientation, while the argument
     * only picks the landscape or portrait setters, so the two must agree;
     * LayoutPresenter.saveCurrentLocation keeps them in step by passing isViewerLandscape(). Ids
     * missing from the map are skipped, and an entry under 16 is not written here.
     */
    public void saveLocation(boolean isLandscape) {
        Logger.info("LiveComponentDataHelper", "saveLocation, isBroadcaster:"+isBroadcaster() +",landscape:"+isLandscape);
        boolean isDonationGoal = !isBroadcaster();
        SparseArray<RectF> viewLocations = getLocations();
        Logger.info("LiveComponentDataHelper", "view locations:"+viewLocations);
        RectF rectF = viewLocations.get(4);
        if (rectF != null) {
            if (isLandscape) {
                LiveToolsPrefs.setGoalLandscapeRect(isDonationGoal, rectF);
            } else {
                LiveToolsPrefs.setGoalPortraitRect(isDonationGoal, rectF);
            }
        }

        rectF = viewLocations.get(2);
        if (rectF != null) {
            if (isLandscape) {
                LiveToolsPrefs.setRankLocationRect(isDonationGoal, rectF);
            } else {
                LiveToolsPrefs.setRankPortraitRect(isDonationGoal, rectF);
            }
        }

        rectF = viewLocations.get(1);
        if (rectF != null) {
            if (isLandscape) {
                LiveToolsPrefs.setRewardInfoRect(isDonationGoal, rectF);
            } else {
                LiveToolsPrefs.setRewardInfoPortraitRect(isDonationGoal, rectF);
            }
        }

        rectF = viewLocations.get(8);
        if (rectF != null) {
            if (isLandscape) {
                LiveToolsPrefs.setLiveInfoLanRect(rectF);
            } else {
                LiveToolsPrefs.setLiveInfoPortRect(rectF);
            }
        }
    }
}
