/*
 * Dialog that shows a TimePickerView and passes the picked time, rounded down to 100 ms, to
 * OnTimeSetListener when the confirm button is pressed. The caller sets the range with
 * setTimeRange and sets a listener before showing the dialog. Both buttons go through the
 * overridden dismiss, which halts the picker's wheels.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class TimePickerDialog extends CustomDialog {

    private TimePickerView timePickerView;

    private OnTimeSetListener timeSetListener;

    public TimePickerDialog(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_time_picker_dialog_layout, null);
        timePickerView = (TimePickerView) contentView.findViewById(R.id.time_picker_view);
        setCustomView(contentView);
        // The dialog is dismissed first, which stops the wheels scrolling, and only then is the
        // picked time read and passed on. The analytics event is reported even when no listener is
        // set.
        setPositiveButton(R.string.durec_common_confirm, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (timeSetListener != null) {
                    timeSetListener.onTimeSet(timePickerView.getTime());
                }
                reportTimeConfirmed();
            }
        });
        setNegativeButton(R.string.durec_common_cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(true);
        // The width fits four wheels, three gaps between them and padding on both sides. E.g. 60
        // px wheels, 10 px gaps and 20 px padding give 240 + 30 + 40 = 310 px.
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_time_pick_width) * 4
                + context.getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_time_pick_gap) * 3
                + context.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding) * 2);
    }

    private void reportTimeConfirmed() {
        ReportUtils.reportKeyValue("trim_details", "adjust_time_ok", null);
    }

    /**
     * The int bounds widen to long. The call is skipped when the picker view was not found in the
     * content layout.
     */
    public void setTimeRange(int min, int max, int time) {
        if (timePickerView != null) {
            timePickerView.setTimeRange(min, max, time);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (timePickerView != null) {
            timePickerView.stopScrolling();
        }
    }

    public void setOnTimeSetListener(OnTimeSetListener timeSetListener) {
        this.timeSetListener = timeSetListener;
    }

    public interface OnTimeSetListener {
        void onTimeSet(long time);
    }

}
