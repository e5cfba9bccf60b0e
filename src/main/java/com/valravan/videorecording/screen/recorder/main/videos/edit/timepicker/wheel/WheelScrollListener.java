/*
 * Callbacks the wheel passes on from its touch scroller, at the start and at the end of a scroll.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.wheel;

/**
 * Told when a wheel starts turning and when it has settled on an item.
 */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
