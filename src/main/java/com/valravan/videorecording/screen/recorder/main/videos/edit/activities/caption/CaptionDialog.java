/*
 * Shows a dialog for entering a caption's text and choosing its start and end times with two
 * pickers. The constructor inflates the layout, wires the views and sets the dialog width to fit
 * the picker row. The confirm button checks that the text is not empty, that start comes before
 * end, and that the span is at least one second. Only then does it set confirmed, call onConfirmed
 * and dismiss. The dismiss listener calls onDismissed only when the dialog closes without a
 * confirmation, so a confirmed close does not also report a dismissal.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CaptionDialog {

    private Context context;
    private CustomDialog dialog;

    private TextView titleView;
    private EditText inputView;
    private TimePickerView startPicker;
    private TimePickerView endPicker;
    private CaptionDialogListener listener;
    /**
     * Set just before onConfirmed so that the dismiss listener skips onDismissed. Nothing shown
     * resets it.
     */
    private boolean confirmed;

    public CaptionDialog(Context context) {
        this.context = context;
        this.dialog = new CustomDialog(context);
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
        View contentView = inflater.inflate(R.layout.durec_caption_add_or_edit, null);
        dialog.setCustomView(contentView);
        bindViews(contentView);
        dialog.setCloseVisible(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!confirmed && listener != null) {
                    listener.onDismissed();
                }
            }
        });
        // The width is four picker widths, plus three gaps, plus padding on both sides. For
        // example, a 60 px picker, an 8 px gap and 24 px padding give 240 + 24 + 48 = 312 px.
        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_width);
        int itemSpacing = context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_margin);
        itemWidth *= 4;
        itemSpacing *= 3;
        int paddingX = context.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding);
        int dialogWidth = itemWidth + itemSpacing + paddingX * 2;
        dialog.setWidth(dialogWidth);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * bindViews attaches it to both pickers.
     */
    private TimePickerView.TimeScrollingListener timeScrollListener = new TimePickerView.TimeScrollingListener() {
        @Override
        public void onScrollingStarted() {
            // Hides the soft keyboard of the text field as soon as either picker starts scrolling.
            InputMethodManager imm = (InputMethodManager)
                    context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        @Override
        public void onScrollingFinished() {

        }
    };

    private void bindViews(View contentView) {
        titleView = (TextView) contentView.findViewById(R.id.durec_caption_dialog_title);
        titleView.setText(R.string.durec_add_subtitle);
        inputView = (EditText) contentView.findViewById(R.id.durec_caption_dialog_edittext);
        inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Once the field gains focus, the dialog window asks for the soft keyboard to stay
                // visible.
                if (hasFocus) {
                    final Window window = dialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down on the field, ancestors are told not to intercept the
                // gesture, and the lift releases that lock. Returning false still lets the
                // EditText handle every event itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                }
                return false;
            }
        });
        contentView.findViewById(R.id.durec_caption_dialog_edittext_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.setText("");
            }
        });
        startPicker = (TimePickerView) contentView.findViewById(R.id.start_time_picker);
        startPicker.setOnTimeScrollingListener(timeScrollListener);
        endPicker = (TimePickerView) contentView.findViewById(R.id.end_time_picker);
        endPicker.setOnTimeScrollingListener(timeScrollListener);
        contentView.findViewById(R.id.neg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String caption = inputView.getText().toString();
                if (TextUtils.isEmpty(caption)) {
                    ToastUtil.showToastRes(R.string.durec_enter_subtitle_prompt);
                    return;
                }
                // Picker times are in milliseconds. For example, start 5000 and end 5800 pass the
                // order check but fail the duration check, because 6000 > 5800.
                long startTime = startPicker.getTime();
                long endTime = endPicker.getTime();
                if (startTime >= endTime) {
                    ToastUtil.showLongToastRes(R.string.durec_subtitles_time_warn);
                    return;
                }
                // a caption must last at least one second
                if (startTime + 1000L > endTime) {
                    ToastUtil.showLongToastRes(R.string.durec_subtitle_duration_limit_prompt);
                    return;
                }
                // The flag must be set before dismiss, since dismissal runs the listener that
                // reads it.
                confirmed = true;
                if (listener != null) {
                    listener.onConfirmed(caption, startTime, endTime);
                }
                dialog.dismiss();
            }
        });
    }

    public void setTitleRes(int resId) {
        setTitle(context.getResources().getString(resId));
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The values are narrowed to int before they reach the picker, so they must fit in int range.
     */
    public void setStartTime(long min, long max, long current) {
        startPicker.setTimeRange((int) min, (int) max, (int) current);
    }

    public void setEndTime(long min, long max, long current) {
        endPicker.setTimeRange((int) min, (int) max, (int) current);
    }

    /**
     * The text must not be null, because its length is read to put the cursor at the end.
     */
    public void setText(String text) {
        if (inputView != null) {
            inputView.setText(text);
            inputView.setSelection(text.length());
            inputView.invalidate();
        }
    }

    public void setListener(CaptionDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface CaptionDialogListener {
        void onDismissed();

        void onConfirmed(String caption, long start, long end);
    }
}
