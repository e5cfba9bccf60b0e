/*
 * Builds its whole overlay in code: a centred vertical column of percent text, horizontal bar,
 * message and cancel text over a tinted backing. setProgress keeps the bar and the text in step.
 * showProgress and hideProgress only change visibility. A tap on cancel and performCancel both go
 * to the one listener given to setOnCancelClickListener.
 */
package com.valravan.videorecording.screen.recorder.main.videos.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Covers its parent while a video is saved or converted: the percentage done, a message and a
 * cancel button. It swallows touches so the screen below can't be used meanwhile.
 */
public class VideoEditProgressView extends FrameLayout {
    private final ProgressBar progressBar;
    private final TextView percentView;
    private final TextView messageView;
    private final TextView cancelButton;
    private OnClickListener cancelListener;

    public VideoEditProgressView(Context context) {
        this(context, null);
    }

    public VideoEditProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xCC000000);
        // Being clickable makes the view consume touches even where it has no children.
        setClickable(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        percentView = new TextView(context);
        percentView.setTextColor(Color.WHITE);
        // A size of 24 set this way is in scaled pixels.
        percentView.setTextSize(24);
        content.addView(percentView);
        // The horizontal style is needed for a determinate bar that shows the progress value.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // The bar is half the screen width in pixels, measured once when built, so it does not
        // follow later size changes.
        content.addView(progressBar, new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        content.addView(messageView);
        cancelButton = new TextView(context);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setText(R.string.durec_common_cancel);
        // Padding in raw pixels enlarges the tap area around the short cancel text.
        cancelButton.setPadding(40, 40, 40, 40);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performCancel();
            }
        });
        content.addView(cancelButton);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starts at 0% with an empty bar.
        setProgress(0);
    }

    public void setProgressText(int textRes) {
        messageView.setText(textRes);
    }

    /**
     * Progress is a percentage, 0 to 100.
     */
    public void setProgress(int progress) {
        // The bar clamps values outside 0 to 100 but the text shows them as given, e.g. 120 gives
        // a full bar and "120%".
        progressBar.setProgress(progress);
        percentView.setText(progress + "%");
    }

    public void setOnCancelClickListener(OnClickListener listener) {
        cancelListener = listener;
    }

    /**
     * Runs the cancel listener as if the button were tapped; a back press does this while saving.
     */
    public void performCancel() {
        if (cancelListener != null) {
            // The cancel button is passed as the source, so the listener can't tell this call from
            // a real tap.
            cancelListener.onClick(cancelButton);
        }
    }

    public void showProgress() {
        setVisibility(VISIBLE);
    }

    public void hideProgress() {
        setVisibility(GONE);
    }

    /**
     * Only VISIBLE counts, so INVISIBLE reads as not showing, just as GONE does.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
