/*
 * Presenter that LayoutPresenter.Builder returns when the broadcaster flag is set. Only
 * refreshLayout adds behaviour: the base version is empty, while this one writes the current rects
 * to prefs and then calls the listener's onRefresh; the other overrides just pass through.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.component;

public class BroadcasterLayoutPresenter extends LayoutPresenter {

    BroadcasterLayoutPresenter(LayoutConfig builder, LayoutListener listener) {
        super(builder, listener);
    }

    public boolean isLandscape() {
        return super.isLandscape();
    }

    @Override
    public void refreshLayout() {
        saveCurrentLocation();
        listener.onRefresh();
    }

    @Override
    public void applyOrientation(boolean vLandscape) {
        super.applyOrientation(vLandscape);
    }

    @Override
    public void saveCurrentLocation() {
        super.saveCurrentLocation();
    }

    @Override
    public void close() {
        super.close();
    }
}
