/*
 * Callback the wheel runs each time its current item changes during a user scroll.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.wheel;

/**
 * Told when the user turns a wheel to another item; the values are item indexes.
 */
public interface WheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
