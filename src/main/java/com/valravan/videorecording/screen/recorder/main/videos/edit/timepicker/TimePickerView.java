/*
 * Lets the user pick a time in milliseconds with four wheels for hours, minutes, seconds and
 * tenths of a second, limited to a start–end range. setTimeRange stores the range and a clamped
 * current time. updateWheels then rebuilds each wheel's numeric adapter so that it offers only
 * values keeping the time inside the range, and it pulls currentTime back in where a lower unit
 * falls outside a boundary. Each wheel's change listener adds the scrolled difference to
 * currentTime and notifies TimeChangedListener. All but the tenths listener then rebuild the
 * wheels. getTime returns the result rounded down to 100 ms.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.AppResourceIds;
import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.adapter.NumericWheelAdapter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.wheel.WheelChangedListener;
import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.wheel.WheelScrollListener;
import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.wheel.WheelView;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.concurrent.TimeUnit;

public class TimePickerView extends FrameLayout {

    private static final String TAG = "TimePickerView";

    private WheelView hourWheel;
    private WheelView minuteWheel;
    private WheelView secondWheel;
    private WheelView msWheel;

    /**
     * Wheel item size in pixels, filled by readAttributes before initWheels uses it for layout
     * params and for every adapter.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * Text sizes in pixels and colors for unselected and selected items, applied identically to
     * all four wheels.
     */
    private int normalTextSize;
    private int selectTextSize;
    private int normalTextColor;
    private int selectTextColor;

    /**
     * Range bounds and the picked time, all in milliseconds, as the TimeUnit.MILLISECONDS
     * conversions in updateWheels treat them.
     */
    private long startTime;
    private long endTime;
    private long currentTime;

    private TimeChangedListener changedListener;
    private TimeScrollingListener scrollingListener;

    /**
     * Adds the change in hours to currentTime; a step from 0 to 1 adds 3,600,000 ms. The listener
     * is notified before updateWheels may adjust the value further.
     */
    private WheelChangedListener hourListener = new WheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            currentTime += TimeUnit.HOURS.toMillis((newValue - oldValue) % 60);
            Logger.info(TAG, "current time = " + currentTime);
            if (changedListener != null) {
                changedListener.onTimeChanged();
            }
            // Rebuilding is needed because moving onto the first or last hour of the range narrows
            // the lower wheels and may pull currentTime back inside.
            updateWheels();
        }
    };

    /**
     * Same scheme in minutes: a step of +2 adds 120,000 ms.
     */
    private WheelChangedListener minuteListener = new WheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            currentTime += TimeUnit.MINUTES.toMillis((newValue - oldValue) % 60);
            Logger.info(TAG, "current time = " + currentTime);
            if (changedListener != null) {
                changedListener.onTimeChanged();
            }
            updateWheels();
        }
    };

    /**
     * Same scheme in seconds: a step of +1 adds 1,000 ms.
     */
    private WheelChangedListener secondListener = new WheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            currentTime += TimeUnit.SECONDS.toMillis((newValue - oldValue) % 60);
            Logger.info(TAG, "current time = " + currentTime);
            if (changedListener != null) {
                changedListener.onTimeChanged();
            }
            updateWheels();
        }
    };

    /**
     * Each tenths step is worth 100 ms, so a step from 3 to 5 adds 200 ms.
     */
    private WheelChangedListener msListener = new WheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            currentTime += ((newValue - oldValue) % 10) * 100;
            Logger.info(TAG, "current time = " + currentTime);
            if (changedListener != null) {
                changedListener.onTimeChanged();
            }
        }
    };

    /**
     * One scroll listener shared by all four wheels. It forwards the start and end of any wheel's
     * scroll to scrollingListener without saying which wheel moved.
     */
    private WheelScrollListener wheelScrollListener = new WheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {
            if (scrollingListener != null) {
                scrollingListener.onScrollingStarted();
            }
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (scrollingListener != null) {
                scrollingListener.onScrollingFinished();
            }
        }

    };

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // readAttributes must run first, because initWheels sizes and styles the wheels from the
        // fields it fills.
        readAttributes(context, attrs, defStyle, defStyleRes);
        initWheels();
    }

    /**
     * Read attributes from xml layout
     *
     * @param context      current context
     * @param attrs        attributes set
     * @param defStyleAttr default style attribute
     * @param defStyleRes  default style resources
     */
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        // The indexes passed to the getters below select entries of this styleable array: 0 is
        // height, 1 width, 2 normal color, 3 normal size, 4 selected color and 5 selected size.
        TypedArray attributes = context.obtainStyledAttributes(attrs, AppResourceIds.Styleable.TimePickerView, defStyleAttr, defStyleRes);
        int defaultItemWidth = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_width);
        int defaultItemHeight = context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_height);
        // Missing attributes fall back to the dimension resources for the item size and to 20 dp
        // and 26 dp text sizes converted by dpToPx.
        itemWidth = attributes.getDimensionPixelSize(1, defaultItemWidth);
        itemHeight = attributes.getDimensionPixelSize(0, defaultItemHeight);
        normalTextSize = attributes.getDimensionPixelSize(3, dpToPx(20));
        selectTextSize = attributes.getDimensionPixelSize(5, dpToPx(26));
        normalTextColor = attributes.getColor(2, 0x80555555);
        selectTextColor = attributes.getColor(4, 0xffff7e14);
        // Recycling hands the TypedArray back to the framework, so it must not be read after this.
        attributes.recycle();
    }

    private int dpToPx(int dpValue) {
        // Converts density-independent pixels with the display metrics and rounds to the nearest
        // pixel; 20 dp at density 2.0 gives 40 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Init wheels view
     */
    private void initWheels() {
        // Each of the four wheels gets a width of itemWidth, the parent's full height, the same
        // text styling, its own change listener and the shared scroll listener.
        inflate(getContext(), R.layout.durec_time_picker_layout, this);

        hourWheel = (WheelView) findViewById(R.id.time_hour);
        hourWheel.addChangingListener(hourListener);
        hourWheel.addScrollingListener(wheelScrollListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        hourWheel.setLayoutParams(params);
        hourWheel.setTextNormalTextSize(normalTextSize);
        hourWheel.setTextSelectTextSize(selectTextSize);
        hourWheel.setTextNormalColor(normalTextColor);
        hourWheel.setTextSelectColor(selectTextColor);

        minuteWheel = (WheelView) findViewById(R.id.time_minute);
        minuteWheel.addChangingListener(minuteListener);
        minuteWheel.addScrollingListener(wheelScrollListener);
        params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        minuteWheel.setLayoutParams(params);
        minuteWheel.setTextNormalTextSize(normalTextSize);
        minuteWheel.setTextSelectTextSize(selectTextSize);
        minuteWheel.setTextNormalColor(normalTextColor);
        minuteWheel.setTextSelectColor(selectTextColor);

        secondWheel = (WheelView) findViewById(R.id.time_second);
        secondWheel.addChangingListener(secondListener);
        secondWheel.addScrollingListener(wheelScrollListener);
        params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        secondWheel.setLayoutParams(params);
        secondWheel.setTextNormalTextSize(normalTextSize);
        secondWheel.setTextSelectTextSize(selectTextSize);
        secondWheel.setTextNormalColor(normalTextColor);
        secondWheel.setTextSelectColor(selectTextColor);

        msWheel = (WheelView) findViewById(R.id.time_100ms);
        msWheel.addChangingListener(msListener);
        msWheel.addScrollingListener(wheelScrollListener);
        params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        msWheel.setLayoutParams(params);
        msWheel.setTextNormalTextSize(normalTextSize);
        msWheel.setTextSelectTextSize(selectTextSize);
        msWheel.setTextNormalColor(normalTextColor);
        msWheel.setTextSelectColor(selectTextColor);
    }

    /**
     * Set current time range
     *
     * @param startTime start time
     * @param endTime   end time
     * @param curTime   cur time
     */
    public void setTimeRange(long startTime, long endTime, long curTime) {
        Logger.info(TAG, "startTime:" + startTime + " endTime:" + endTime + " curTime:" + curTime);
        // An empty or inverted range collapses to zero, so (5000, 5000, 3000) leaves the start,
        // end and current time all at 0.
        if (startTime >= endTime) {
            startTime = 0;
            endTime = 0;
            curTime = 0;
        }
        // The current time is clamped into the range: with 1000..9000, a curTime of 12000 becomes
        // 9000 and 500 becomes 1000.
        if (curTime < startTime) {
            curTime = startTime;
        } else if (curTime > endTime) {
            curTime = endTime;
        }
        this.startTime = startTime;
        this.endTime = endTime;
        this.currentTime = curTime;
        updateWheels();
    }

    /**
     * @return current time
     */
    public long getTime() {
        return currentTime / 100 * 100;
    }

    private void updateWheels() {
        // Hour bounds come straight from the range. With start 65,300 ms and end 3,725,000 ms, the
        // hour wheel offers 0..1.
        int minHour = (int) TimeUnit.MILLISECONDS.toHours(startTime);
        int maxHour = (int) TimeUnit.MILLISECONDS.toHours(endTime);
        int curHour = (int) TimeUnit.MILLISECONDS.toHours(currentTime);
        setupWheel(hourWheel, minHour, maxHour, curHour);

        // These are total minutes counted from zero, not minutes within the hour, so they match
        // minMinute or maxMinute only in the very first or last minute of the range. The % 60
        // turns them into wheel labels.
        int minMinute = (int) TimeUnit.MILLISECONDS.toMinutes(startTime);
        int maxMinute = (int) TimeUnit.MILLISECONDS.toMinutes(endTime);
        int curMinute = (int) TimeUnit.MILLISECONDS.toMinutes(currentTime);
        // In the first hour, the wheel starts at the range's start minute and currentTime is
        // pushed up if it lies below it; it also ends at the end minute when the range ends in
        // that same hour. In the last hour, it is capped at the end minute. Otherwise it offers
        // 0..59. With the example range and currentTime 70,000 ms, the wheel offers 1..59 at 1.
        if (curHour == minHour) {
            if (curMinute < minMinute) {
                currentTime += TimeUnit.MINUTES.toMillis(minMinute - curMinute);
                curMinute = minMinute;
            }
            if (minHour == maxHour) {
                setupWheel(minuteWheel, minMinute % 60, maxMinute % 60, curMinute % 60);
            } else {
                setupWheel(minuteWheel, minMinute % 60, 59, curMinute % 60);
            }
        } else if (curHour == maxHour) {
            if (curMinute > maxMinute) {
                currentTime -= TimeUnit.MINUTES.toMillis(curMinute - maxMinute);
                curMinute = maxMinute;
            }
            setupWheel(minuteWheel, 0, maxMinute % 60, curMinute % 60);
        } else {
            setupWheel(minuteWheel, 0, 59, curMinute % 60);
        }

        // Seconds follow the same scheme, keyed on whether the current total minute is the range's
        // first or last. With the example range and currentTime 60,000 ms, curSecond 60 is below
        // minSecond 65, so 5,000 ms are added. The wheel then offers 5..59 at 5.
        int minSecond = (int) TimeUnit.MILLISECONDS.toSeconds(startTime);
        int maxSecond = (int) TimeUnit.MILLISECONDS.toSeconds(endTime);
        int curSecond = (int) TimeUnit.MILLISECONDS.toSeconds(currentTime);
        if (curMinute == minMinute) {
            if (curSecond < minSecond) {
                currentTime += TimeUnit.SECONDS.toMillis(minSecond - curSecond);
                curSecond = minSecond;
            }
            if (curMinute == maxMinute) {
                setupWheel(secondWheel, minSecond % 60, maxSecond % 60, curSecond % 60);
            } else {
                setupWheel(secondWheel, minSecond % 60, 59, curSecond % 60);
            }
        } else if (curMinute == maxMinute) {
            if (curSecond > maxSecond) {
                currentTime -= TimeUnit.SECONDS.toMillis(curSecond - maxSecond);
                curSecond = maxSecond;
            }
            setupWheel(secondWheel, 0, maxSecond % 60, curSecond % 60);
        } else {
            setupWheel(secondWheel, 0, 59, curSecond % 60);
        }

        // Each tenths digit is the hundreds-of-ms digit of its value. In the example, minMs is 3
        // (from 65,300), so at second 65 a tenth of 0 is raised by 300 ms to 65,300 and the wheel
        // offers 3..9 at 3.
        int minMs = (int) (startTime / 100) % 10;
        int maxMs = (int) (endTime / 100) % 10;
        int curMs = (int) (currentTime / 100) % 10;
        if (curSecond == minSecond) {
            if (curMs < minMs) {
                currentTime += (minMs - curMs) * 100;
                curMs = minMs;
            }
            if (curSecond == maxSecond) {
                setupMsWheel(minMs % 10, maxMs % 10, curMs % 10);
            } else {
                setupMsWheel(minMs % 10, 9, curMs % 10);
            }
        } else if (curSecond == maxSecond) {
            if (curMs > maxMs) {
                currentTime -= (curMs - maxMs) * 100;
                curMs = maxMs;
            }
            setupMsWheel(0, maxMs % 10, curMs % 10);
        } else {
            setupMsWheel(0, 9, curMs % 10);
        }
    }

    private void setupWheel(WheelView wheel, int minValue, int maxValue, int curValue) {
        // Two-digit zero-padded labels, so 5 shows as 05.
        setupWheelWithFormat(wheel, minValue, maxValue, curValue, "%02d");
    }

    private void setupWheelWithFormat(WheelView wheel, int minValue, int maxValue, int curValue, String format) {
        // A new adapter holds only minValue..maxValue, so the current item is the offset from
        // minValue: a range of 5..59 with value 10 selects item 5.
        NumericWheelAdapter adapter = new NumericWheelAdapter(getContext(), minValue, maxValue, format, null);
        adapter.setItemWidth(itemWidth);
        adapter.setItemHeight(itemHeight);
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(curValue - minValue);
        // Wrapping is turned on only when the range holds at least four values: 0..3 is cyclic and
        // 0..2 is not.
        if (maxValue - minValue >= 3) {
            wheel.setCyclic(true);
        } else {
            wheel.setCyclic(false);
        }
        // A single-value range, such as 0..0 after an empty time range, cannot be scrolled.
        if (maxValue == minValue) {
            wheel.setScrollEnable(false);
        } else {
            wheel.setScrollEnable(true);
        }
    }

    private void setupMsWheel(int minValue, int maxValue, int curValue) {
        // Single-digit labels, since this wheel counts tenths of a second.
        setupWheelWithFormat(msWheel, minValue, maxValue, curValue, "%1d");
    }

    /**
     * Set time changed listener
     *
     * @param changedListener time changed listener
     */
    public void setOnTimeChangedListener(TimeChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    /**
     * Set time scrolling listener
     *
     * @param listener time scrolling listener
     */
    public void setOnTimeScrollingListener(TimeScrollingListener listener) {
        this.scrollingListener = listener;
    }

    /**
     * Stops each wheel's scrolling and detaches the shared scroll listener, so scrollingListener
     * gets no further start or finish callbacks. TimePickerDialog calls this from its dismiss.
     */
    public void stopScrolling() {
        if (hourWheel != null) {
            hourWheel.stopScrolling();
            hourWheel.removeScrollingListener(wheelScrollListener);
        }
        if (minuteWheel != null) {
            minuteWheel.stopScrolling();
            minuteWheel.removeScrollingListener(wheelScrollListener);
        }
        if (secondWheel != null) {
            secondWheel.stopScrolling();
            secondWheel.removeScrollingListener(wheelScrollListener);
        }
        if (msWheel != null) {
            msWheel.stopScrolling();
            msWheel.removeScrollingListener(wheelScrollListener);
        }
    }

    /**
     * Called after a wheel change has been added to currentTime, and before any rebuild of the
     * wheels adjusts it.
     */
    public interface TimeChangedListener {
        void onTimeChanged();
    }

    public interface TimeScrollingListener {
        void onScrollingStarted();

        void onScrollingFinished();
    }

}
