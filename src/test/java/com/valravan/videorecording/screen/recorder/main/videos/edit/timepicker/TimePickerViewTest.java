/*
 * Checks how TimePickerView clamps and rounds the time it is given, and that dragging its seconds
 * wheel changes the time by one second per row. The picker is built on a Robolectric activity. In
 * the drag test it is set as the content view and laid out so its wheels have real heights.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The time wheels of the caption, speed and picture-duration dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TimePickerViewTest {

    @Test
    public void timeStaysInRangeAndKeepsTenthsOnly() {
        TimePickerView picker = new TimePickerView(Robolectric.buildActivity(Activity.class).setup().get());
        // Arguments are read here as minimum, maximum and time. 70000 is above the 65000 maximum
        // and comes back as 65000, and 12345 drops its last two digits to give 12300.
        picker.setTimeRange(1000, 65000, 70000);
        assertEquals(65000, picker.getTime());
        picker.setTimeRange(0, 60000, 12345);
        assertEquals(12300, picker.getTime());
        // A reversed range locks every wheel at zero.
        picker.setTimeRange(5000, 1000, 3000);
        assertEquals(0, picker.getTime());
    }

    @Test
    public void draggingTheSecondsWheelUpOneRowAddsASecond() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimePickerView picker = new TimePickerView(activity);
        activity.setContentView(picker, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        picker.setTimeRange(0, 60000, 12300);
        View seconds = picker.findViewById(R.id.time_second);
        // Measured with unspecified sizes, so each wheel takes its own preferred height.
        picker.measure(0, 0);
        picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
        // The wheel is taken to show three rows, so a third of its height is one row.
        int row = seconds.getHeight() / 3;

        long t = SystemClock.uptimeMillis();
        // Pressing at the start of the third row and moving up to the start of the second scrolls
        // one row, taking 12300 to 13300.
        seconds.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 2 * row, 0));
        seconds.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 10, row, 0));

        assertEquals(13300, picker.getTime());
    }
}
