/*
 * Shows a dialog with two seek bars for the stored GIF delay and quality. Each bar's progress is
 * an offset from a base value: the delay is progress plus 100 and the quality is progress plus 5.
 * Each listener keeps the latest progress in its own field. Only when the finger is released does
 * it clamp that value, update the label beside the bar and write the result to GifPreferences. All
 * label text is set through setValueText, which posts the update instead of applying it at once.
 */
package com.valravan.videorecording.screen.recorder.main.settings.debug;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.gif.GifPreferences;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GifDelayQualityDialog {

    public void showDialog(Context context) {
        View customView = LayoutInflater.from(context).inflate(R.layout.durec_gif_delay_quality_dialog, null);
        ((TextView) customView.findViewById(R.id.gif_delay_reduce)).setText("- 延迟");
        ((TextView) customView.findViewById(R.id.gif_delay_increase)).setText("+ 延迟");
        ((TextView) customView.findViewById(R.id.gif_quality_reduce)).setText("- 质量");
        ((TextView) customView.findViewById(R.id.gif_quality_increase)).setText("+ 质量");
        final TextView seekBarValueView = (TextView) customView.findViewById(R.id.gif_delay_seekbar_value);
        final TextView seekBarValueQualityView = (TextView) customView.findViewById(R.id.gif_quality_seekbar_value);
        SeekBar delaySeekBar = (SeekBar) customView.findViewById(R.id.gif_delay_seekbar);
        SeekBar qualitySeekBar = (SeekBar) customView.findViewById(R.id.gif_quality_seekbar);

        int delay = GifPreferences.getDelay();
        int quality = GifPreferences.getQuality();
        // The stored values are turned back into progress by subtracting each base. For example, a
        // saved delay of 250 puts the bar at 150, and a saved quality of 10 puts it at 5.
        delaySeekBar.setProgress(delay - 100);
        qualitySeekBar.setProgress(quality - 5);
        setValueText(seekBarValueView, delay);
        setValueText(seekBarValueQualityView, quality);
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress reported by onProgressChanged, so that the release handler
            // can save it.
            int value = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.value = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamps the progress to 0..900, so the saved delay stays within 100..1000. For
                // example, progress 300 saves and shows 400.
                if (value < 0) {
                    value = 0;
                } else if (value > 900) {
                    value = 900;
                }
                setValueText(seekBarValueView, value + 100);
                GifPreferences.setDelay(value + 100);
            }
        });
        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress reported for the quality bar, in the same way as the delay
            // listener.
            int value = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.value = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamps the progress to 0..15, so the saved quality stays within 5..20. For
                // example, progress 7 saves and shows 12.
                if (value < 0) {
                    value = 0;
                } else if (value > 15) {
                    value = 15;
                }
                setValueText(seekBarValueQualityView, value + 5);
                GifPreferences.setQuality(value + 5);
            }
        });
        // The dialog width comes from a dimension resource and is passed to the builder in pixels.
        int dialogWidth = context.getResources().
                getDimensionPixelSize(R.dimen.durec_gif_delay_quality_dialog_width);
        CustomDialog dialog = new CustomDialog.CustomDialogBuilder(context).setWidth(dialogWidth)
                .setTitle("调整GIF图片的延迟和质量")
                .setCustomView(customView)
                .setCloseVisible(true)
                .setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Sets the text inside a Runnable handed to ThreadUtils.post, so the label changes when that
     * task runs and not during this call.
     */
    private void setValueText(final TextView seekBarValueView, final int value) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                seekBarValueView.setText(String.valueOf(value));
            }
        });
    }
}
