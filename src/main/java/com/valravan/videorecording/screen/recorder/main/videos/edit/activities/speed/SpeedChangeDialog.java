/*
 * Wraps a CustomDialog in which the user picks a playback speed from 0.25x to 2.0x on a 0–100 seek
 * bar, plus a start and end time from two time pickers. Callers set the time ranges, an optional
 * initial speed and a listener, then call show. The confirm button checks the time range and
 * passes speed, start and end to the listener before dismissing. The negative button and outside
 * touches cancel the dialog, which reaches the listener through the cancel callback.
 * progressToSpeed and speedToProgress map between bar position and speed on a piecewise-linear
 * scale with 1.0x at the midpoint.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.speed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SpeedChangeDialog {
    private Context context;
    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;
    private SeekBar speedSeekBar;
    private TextView curSpeedText;
    private TextView title;
    private CustomDialog dialog;
    /**
     * May stay null; then confirming only dismisses the dialog and cancelling only closes it.
     */
    private SpeedChangeListener listener;

    public SpeedChangeDialog(Context c) {
        this.context = c;
        dialog = new CustomDialog(c);
        View v = LayoutInflater.from(c.getApplicationContext()).inflate(R.layout.durec_speed_dialog, null);
        dialog.setCustomView(v);
        initViews(v);
        dialog.setCloseVisible(false);
        dialog.setCanceledOnTouchOutside(true);
        // Only cancel() reaches this callback, so the negative button and outside touches report
        // onSpeedDialogCancel, while a successful confirm, which calls dismiss(), does not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != listener) {
                    listener.onSpeedDialogCancel();
                }
            }
        });

        // The width is the sum of four time-pick widths, three time-pick margins and the dialog
        // padding taken twice, all read from dimension resources.
        int dialogWidth = c.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_width) * 4
                + c.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_margin) * 3
                + c.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding) * 2;
        dialog.setWidth(dialogWidth);
    }

    private void initViews(View v) {
        title = (TextView) v.findViewById(R.id.durec_speed_dialog_title);
        title.setText(R.string.durec_edit_change_speed);
        startTimePicker = (TimePickerView) v.findViewById(R.id.start_time_picker);
        endTimePicker = (TimePickerView) v.findViewById(R.id.end_time_picker);
        v.findViewById(R.id.neg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the OnCancelListener set in the constructor
                // tells the listener.
                dialog.cancel();
            }
        });
        v.findViewById(R.id.pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float speed = progressToSpeed(speedSeekBar.getProgress());
                long startTime = startTimePicker.getTime();
                long endTime = endTimePicker.getTime();

                // Equal times are rejected as well, since they would give an empty range.
                if (startTime >= endTime) {
                    ToastUtil.showLongToastRes(R.string.durec_subtitles_time_warn);
                    return;
                }
                // the range must last at least one second
                if (1000L + startTime > endTime) {
                    ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt);
                    return;
                }

                // The listener runs before dismiss, while the dialog is still showing. If either
                // check above fails, the dialog stays open.
                if (null != listener) {
                    listener.onSpeedConfirmed(speed, startTime, endTime);
                }
                dialog.dismiss();
            }
        });

        TextView minSpeedText = (TextView) v.findViewById(R.id.min_speed);
        minSpeedText.setText(String.format("%.2fx", 0.25f));
        TextView maxSpeedText = (TextView) v.findViewById(R.id.max_speed);
        maxSpeedText.setText(String.format("%.2fx", 2.0f));
        curSpeedText = (TextView) v.findViewById(R.id.cur_speed);
        speedSeekBar = (SeekBar) v.findViewById(R.id.speed_seek_bar);
        // Progress 0 maps to 0.25x, 50 to 1.0x and 100 to 2.0x, so the bar starts in the middle.
        speedSeekBar.setMax(100);
        speedSeekBar.setProgress(speedToProgress(1.0f));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This fires for user drags and for programmatic setProgress calls alike, which
                // keeps the label in step with the bar.
                float speed = progressToSpeed(progress);
                curSpeedText.setText(String.format("%.2fx", speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The report is sent once per drag, when the touch ends.
                TrimDetailsReporter.reportSpeedSlide();
            }
        });
    }

    /**
     * Clamps progress to 0–100. Below the midpoint, speed = 1.5 × percent + 0.25; above it, speed
     * = 2 × percent. Example: progress 25 gives 1.5 × 0.25 + 0.25 = 0.625x, and progress 75 gives
     * 2 × 0.75 = 1.5x.
     */
    private float progressToSpeed(int progress) {
        int pro = Math.min(100, progress);
        pro = Math.max(pro, 0);
        float percent = pro / 100.f;
        if (percent == 0.5f) {
            return 1.f;
        } else if (percent < 0.5f) {
           //       kx + b = 0.25f;  k*0.5 + b = 1.f；
            float k = (1.f - 0.25f) / (0.5f - 0);
            float b = 0.25f;
            return k * percent + b;
        } else {
            float k = (2.f - 1.f) / (1.f - 0.5f);
            float b = 1.f - k * 0.5f;
            return k * percent + b;
        }
    }

    /**
     * Inverse of progressToSpeed, after clamping speed to 0.25–2.0. The int cast truncates, so a
     * round trip can land one step low when float error leaves the product just under a whole
     * number. Example: 1.5x gives (1.5 − 0) / 2 × 100 = 75.
     */
    private int speedToProgress(float speed) {
        float sp = Math.min(2, speed);
        sp = Math.max(sp, 0.25f);
        int progress = 0;
        if (sp == 1.f) {
            progress = 50;
        } else if (sp < 1.f) {
            // inverse of speed = 1.5 * percent + 0.25
            progress = (int) ((2.f * sp / 3.f - 0.16666667f) * 100);
        } else {
            //       0.5k + b = 1.f；
            //       1k + b = 2.f；
            float percent = sp;
            float k = (2.f - 1.f) / (1.f - 0.5f);
            float b = 1.f - k * 0.5f;
            progress = (int) ((percent - b) / k * 100);
        }
        return progress;
    }

    /**
     * Unlike speedToProgress, which clamps, this method throws on input outside the range.
     */
    public void setSpeed(float speed) {
        if (speed > 2.0f || speed < 0.25f) {
            throw new IllegalArgumentException("speed should between 0.25~2.0");
        }
        speedSeekBar.setProgress(speedToProgress(speed));
        // Shows the exact speed passed in, replacing the label that onProgressChanged derived from
        // the truncated progress.
        curSpeedText.setText(String.format("%.2fx", speed));
    }

    public void setStartTime(long min, long max, long startTime) {
        // The picker receives min, max and time as int.
        startTimePicker.setTimeRange((int) min, (int) max, (int) startTime);
    }

    public void setEndTime(long min, long max, long endTime) {
        endTimePicker.setTimeRange((int) min, (int) max, (int) endTime);
    }

    public void setListener(SpeedChangeListener itemListener) {
        this.listener = itemListener;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Receives the outcome of the dialog: a confirmed speed and range, or a cancel.
     */
    public interface SpeedChangeListener {

        /**
         * user choose a suitable speed edit
         *
         * @param speed     value of speed, between 0.25 to 2.0
         * @param startTime speed edit start time
         * @param endTime   speed edit end time
         */
        public void onSpeedConfirmed(float speed, long startTime, long endTime);

        /**
         * Called from the OnCancelListener, that is, after the negative button or an outside
         * touch.
         */
        public void onSpeedDialogCancel();
    }
}
