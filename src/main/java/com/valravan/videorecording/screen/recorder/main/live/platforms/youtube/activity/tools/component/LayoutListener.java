/*
 * Callbacks through which LayoutPresenter pushes mode, orientation state, per-component
 * visibility, location maps, refresh and close events to the view hosting the components.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

import android.graphics.RectF;
import android.util.SparseArray;

public interface LayoutListener {

    void onModeChanged(int layoutMode);

    void onItemVisibilityChanged(int componentId, boolean visible);

    void onLocationsChanged(SparseArray<RectF> locations);

    void onStateChanged(boolean anchorLandscape, boolean viewerLandscape);

    void onRefresh();

    void onClose();

}
