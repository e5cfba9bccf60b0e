/*
 * Wraps a RangeSeekBar child with three text views that show the left time, the selection length
 * and the right time, updating them from the bar's cursor callbacks. After inflation it finds the
 * bar and the views, failing fast if any is missing, and then registers its listener. Tapping the
 * left or right time selects that cursor and opens a TimePickerDialog bounded so the two cursors
 * stay at least 1000 apart. The picked time is written back through the bar, whose callback then
 * refreshes the text, and is also reported to the RangeSeekBarContainerListener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.player.renderer.TimeTrimUtils;
import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.TimePickerDialog;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class RangeSeekBarContainer extends RelativeLayout {

    public RangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TextView leftText;
    private TextView centerText;
    private TextView rightText;
    /**
     * Last values reported by the bar, kept so either callback can recompute the selection length.
     */
    private long leftTime = 0;
    private long rightTime = 0;
    private RangeSeekBar rangeSeekBar;

    /**
     * Times are truncated to 100 units before display. The length is computed from the truncated
     * ends: left 1250 and right 5980 give (59 - 12) * 100 = 4700, shown as 4.7s.
     */
    private RangeSeekBar.CursorChangeListener cursorChangeListener = new RangeSeekBar.CursorChangeListener() {
        @Override
        public void onLeftCursorChanged(RangeSeekBar bar, long left, boolean fromUser) {
            leftTime = left;
            // Falls back to the value itself when there is no bar; this only affects whether hours
            // are shown.
            long max = left;
            if(rangeSeekBar != null) {
                max = rangeSeekBar.getMax();
            }

            long shownLeftTime = (leftTime / 100) * 100; // 舍去不足100毫秒的部分
            max = (max / 100) * 100;
            leftText.setText(formatTimeWithHours(shownLeftTime, max));

            long range = ((rightTime / 100) - (leftTime / 100)) * 100;
            centerText.setText(formatDuration(range));
        }

        @Override
        public void onRightCursorChanged(RangeSeekBar bar, long right, boolean fromUser) {
            rightTime = right;
            long max = right;
            if(rangeSeekBar != null) {
                max = rangeSeekBar.getMax();
            }

            long shownRightTime = (rightTime / 100) * 100; // 舍去不足100毫秒的部分
            max = (max / 100) * 100;
            rightText.setText(formatTimeWithHours(shownRightTime, max));

            long range = ((rightTime / 100) - (leftTime / 100)) * 100;
            centerText.setText(formatDuration(range));
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only direct children are searched, and the first RangeSeekBar wins.
        findRangeSeekBar();
        if(rangeSeekBar == null) {
            throw new IllegalStateException("You should container a RangeSeekBar");
        }

        bindTextViews();

        if(leftText == null || centerText == null || rightText == null) {
            throw new IllegalStateException("You should container textview to display infos");
        }

        rangeSeekBar.addCursorChangeListener(cursorChangeListener);
    }

    private void findRangeSeekBar() {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = getChildAt(i);
            if(view instanceof RangeSeekBar) {
                rangeSeekBar = (RangeSeekBar) view;
                break;
            }
        }
    }

    private void bindTextViews() {
        leftText = (TextView) findViewById(R.id.rangebar_container_lefttext);
        leftText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        leftText.getPaint().setAntiAlias(true);//抗锯齿
        leftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting the cursor first matters: the picked time is applied with
                // setSelectedCursorValue, which writes to whichever cursor is selected when the
                // time is set.
                rangeSeekBar.setCursorStatus(RangeSeekBar.CursorStatus.LEFT);
                int leftValue = rangeSeekBar.getLeftCursorValue();
                int rightValue = rangeSeekBar.getRightCursorValue();
                // The left time may range from 0 up to 1000 below the right value.
                showTimePicker(true, 0, rightValue - 1000, leftValue);

                if(listener != null) {
                    listener.onCursorSelected(true);
                }
            }
        });

        centerText = (TextView) findViewById(R.id.rangebar_container_centertext);

        rightText = (TextView) findViewById(R.id.rangebar_container_righttext);
        rightText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rightText.getPaint().setAntiAlias(true);//抗锯齿
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rangeSeekBar.setCursorStatus(RangeSeekBar.CursorStatus.RIGHT);
                int leftValue = rangeSeekBar.getLeftCursorValue();
                int rightValue = rangeSeekBar.getRightCursorValue();
                // The right time may range from 1000 above the left value up to the bar's max.
                showTimePicker(false, leftValue + 1000, rangeSeekBar.getMax(), rightValue);

                if(listener != null) {
                    listener.onCursorSelected(false);
                }
            }
        });
    }

    private void showTimePicker(final boolean isLeft, int min, int max, int current) {
        TimePickerDialog dialog = new TimePickerDialog(getContext());
        dialog.setTimeRange(min, max, current);
        dialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(long t) {

                if(!isLeft) {
                    // Only right-side times pass through TimeTrimUtils.snapToHundred, with the
                    // picker's upper bound.
                    t = TimeTrimUtils.snapToHundred(t, max);
                }

                // Goes through the bar's clamps, and the bar's callback updates the text; the
                // listener below still receives the picked time, not the clamped one.
                rangeSeekBar.setSelectedCursorValue((int)t);

                if(listener != null) {
                    listener.onCursorTimeChanged(isLeft, (int)t);
                }
            }
        });
        dialog.show();
    }

    /**
     * Formats as m:ss.d, or as h:mm:ss.d when max exceeds one hour; the last digit is tenths.
     * 3725400 with a long max gives 1:02:05.4, and 65400 with max 60000 gives 1:05.4.
     */
    public static String formatTimeWithHours(long duration, long max) {
        boolean withHours = max > (60 * 60 * 1000);// 显示小时的范围
        int hour = (int) (duration / (60 * 60 * 1000));
        int minute = (int)(duration / (60 * 1000)) % 60;
        int second = (int)(duration / 1000) % 60;
        int mm = (int)(duration / 100) % 10;

        StringBuilder stringBuilder = new StringBuilder();
        if(withHours) {
            stringBuilder.append(hour);
            stringBuilder.append(':');

            if(minute < 10) {
                stringBuilder.append(0);
            }
        }

        stringBuilder.append(minute);
        stringBuilder.append(':');

        if(second < 10) {
            stringBuilder.append(0);
        }

        stringBuilder.append(second);
        stringBuilder.append('.');
        stringBuilder.append(mm);

        return stringBuilder.toString();
    }

    /**
     * Formats a length with units and drops zero leading units: 4700 gives 4.7s, 65400 gives
     * 1m5.4s and 3725400 gives 1h2m5.4s.
     */
    public static String formatDuration(long duration) {
        int hour = (int) (duration / (60 * 60 * 1000));
        int minute = (int) (duration / (60 * 1000)) % 60;
        int second = (int) (duration / 1000) % 60;
        int mm = (int) (duration / 100 % 10);

        StringBuilder durationText = new StringBuilder();
        if (hour > 0) {
            durationText.append(hour);
            durationText.append('h');
        }
        if (hour > 0 || minute > 0) {
            durationText.append(minute);
            durationText.append('m');
        }
        durationText.append(second);
        durationText.append('.');
        durationText.append(mm);
        durationText.append('s');

        return durationText.toString();
    }

    /**
     * Notified when a time label is tapped and when a picked time is applied.
     */
    public interface RangeSeekBarContainerListener {
        void onCursorSelected(boolean isLeft);
        void onCursorTimeChanged(boolean isLeft, int time);
    }
    private RangeSeekBarContainerListener listener;
    public void setRangeSeekBarContainerListener(RangeSeekBarContainerListener l) {
        this.listener = l;
    }
}
