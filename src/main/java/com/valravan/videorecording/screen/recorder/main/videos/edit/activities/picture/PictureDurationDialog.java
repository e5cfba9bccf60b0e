/*
 * Shows a dialog with start and end time pickers for one picture snippet. The caller sets both
 * ranges and a listener, then calls show(). The confirm button checks the pair and reports it
 * through onConfirmed, and any dismissal without confirming, such as back, an outside tap or the
 * negative button, reports onDismissed.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PictureDurationDialog {

    private DurationListener listener;
    private CustomDialog dialog;

    private TimePickerView startPicker;
    private TimePickerView endPicker;
    /**
     * Set just before the confirm path dismisses the dialog, so the dismiss listener can tell
     * confirming from cancelling.
     */
    private boolean confirmed;

    public PictureDurationDialog(Context context) {
        dialog = new CustomDialog(context);
        final Context applicationContext = context.getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(applicationContext);

        int resId;
        resId = R.layout.durec_picture_display_duration_edit_dialog;
        View customView = inflater.inflate(resId, null);
        dialog.setCustomView(customView);
        
        bindViews(customView);
        dialog.setCloseVisible(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(dialog -> {
            if (!confirmed) {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
        dialog.setTitle(R.string.durec_picture_display_duration_dialog_title);

        Resources resources = context.getResources();

        // The width fits four picker widths with three margins between them, plus padding on both
        // sides: for example, 4*60 + 3*8 + 2*16 = 296 px.
        int pickerWidth = resources.getDimensionPixelSize(R.dimen.durec_caption_time_pick_width)
                * 4 + resources.getDimensionPixelSize(R.dimen.durec_caption_time_pick_margin) * 3;
        int paddings = resources.getDimensionPixelSize(R.dimen.durec_dialog_padding) * 2;
        dialog.setWidth(pickerWidth + paddings);
    }

    private void bindViews(View customView) {
        startPicker = (TimePickerView) customView.findViewById(R.id.start_time_picker);
        endPicker = (TimePickerView) customView.findViewById(R.id.end_time_picker);

        View neg_button = customView.findViewById(R.id.neg_btn);
        neg_button.setOnClickListener(view -> dialog.dismiss());

        View pos_button = customView.findViewById(R.id.pos_btn);
        pos_button.setOnClickListener(view -> {
            long startTime = startPicker.getTime();
            long endTime = endPicker.getTime();
            // Rejects an end that is not after the start, then any span under one second: 5000 to
            // 5800 fails the second check, and the dialog stays open in both cases.
            if (startTime >= endTime) {
                ToastUtil.showLongToastRes(R.string.durec_subtitles_time_warn);
                return;
            } else if (startTime + 1000L > endTime) {
                ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt);
                return;
            }
            confirmed = true;
            if (listener != null) {
                listener.onConfirmed(startTime, endTime);
            }
            dialog.dismiss();
        });
    }

    /**
     * Values are cast to int, so times must fit in int milliseconds.
     */
    public void setStartRange(long minValue, long maxValue, long defaultValue) {
        startPicker.setTimeRange((int) minValue, (int) maxValue, (int) defaultValue);
    }

    public void setEndRange(long minValue, long maxValue, long defaultValue) {
        endPicker.setTimeRange((int) minValue, (int) maxValue, (int) defaultValue);
    }

    public void setListener(DurationListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface DurationListener {
        void onDismissed();

        void onConfirmed(long startTime, long endTime);
    }
}
