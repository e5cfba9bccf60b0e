/*
 * Shows a notification as a full-view splash with its cached image as the background, an optional
 * OK button, and a countdown that closes it automatically. showNotify cancels pending messages,
 * binds buttons and background, and posts a delayed auto-skip after the item's duration in
 * milliseconds. When a countdown is requested, it also ticks a timer label every second and
 * animates the progress bar. Every exit goes through dismiss with a numeric code: 1 for a handled
 * OK, 2 for skip, 3 for timeout or a null item, and 4 for an unhandled OK. setNotifyIntent must be
 * called before the item is set, because the intent's tooltype changes the button.
 */
package com.daldato.notify.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.model.AppInfo;
import com.daldato.notify.ui.R;

public class SplashContainerView extends RelativeLayout {

    /**
     * Maps animation time from 0 to 1 onto progress 0 to 100, which matches the setMax(100) call
     * in showNotify.
     */
    private static class ProgressAnimation extends Animation {
        private ProgressBar progressBar;

        public ProgressAnimation(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            progressBar.setProgress((int) (interpolatedTime * 100));
        }
    }

    public interface DismissCallback {
        void onDismiss(int action);
    }

    private View buttonLayer;
    private Button okButton;
    private TextView timerText;
    private TextView skipText;
    private ProgressBar progressBar;
    private ShareButtonLayout shareLayout;

    private AppInfo notifyItem;
    private Intent notifyIntent;
    /**
     * Whole seconds of the current item's duration; it stays -1 until an item is shown.
     */
    private int totalSeconds = -1;
    private int elapsedSeconds = 0;
    private DismissCallback dismissCallback;

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the view.
     */
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (MSG_COUNT_DOWN == msg.what) {
                String text = getContext().getResources().getString(
                        R.string.splash_timer_tips, Integer.valueOf(totalSeconds - elapsedSeconds));

                timerText.setText(text);
                elapsedSeconds++;

                // continue to count
                removeMessages(MSG_COUNT_DOWN);
                // With a duration of 3500 ms, totalSeconds is 3; ticks at 0, 1, 2 and 3 s show 3,
                // 2, 1 and 0. After the last tick, elapsed is 4, so auto-skip fires at about 3 s,
                // before the delayed one at 3.5 s.
                if (elapsedSeconds <= totalSeconds) {
                    sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                } else if (elapsedSeconds > totalSeconds) {
                    sendEmptyMessage(MSG_AUTO_SKIP);
                }
            } else if (MSG_AUTO_SKIP == msg.what) {
                dismiss(3);
            }
        }

    };
    private static final int MSG_COUNT_DOWN = 1;
    private static final int MSG_AUTO_SKIP = 2;

    public SplashContainerView(Context context) {
        super(context);
    }

    public SplashContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setNotifyIntent(Intent intent) {
        this.notifyIntent = intent;
    }

    public void setNotifyItem(AppInfo notifyItem) {
        showNotify(notifyItem, false);
    }

    public void setNotifyItemWithCountDown(AppInfo notifyItem) {
        showNotify(notifyItem, true);
    }

    /**
     * Any of the three tooltype values makes the OK text uppercase.
     */
    private boolean isValidToolType() {
        if (notifyIntent == null) {
            return false;
        }
        String tooltype = notifyIntent.getStringExtra("tooltype");
        if ("gp".equals(tooltype) || "non_gp".equals(tooltype) || "non_act".equals(tooltype)) {
            return true;
        }

        return false;
    }

    /**
     * A "non_act" tooltype hides the OK button layer entirely.
     */
    private boolean isNonActivity() {
        if (notifyIntent == null) {
            return false;
        }

        String tooltype = notifyIntent.getStringExtra("tooltype");
        return "non_act".equals(tooltype);
    }

    private void showNotify(AppInfo notifyItem, boolean withCountdown) {
        // Clears any countdown or auto-skip left from a previous item before starting a new one.
        countdownHandler.removeCallbacksAndMessages(null);
        elapsedSeconds = 0;
        this.notifyItem = notifyItem;
        if (notifyItem != null) {
            updateButtons();

            // Integer division drops partial seconds, so a duration under 1000 ms shows no
            // countdown but still auto-skips after that duration.
            totalSeconds = notifyItem.display.duration / 1000;
            if (totalSeconds > 0 && withCountdown) {
                timerText.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                progressBar.setMax(100);

                countdownHandler.sendEmptyMessage(MSG_COUNT_DOWN);
                ProgressAnimation animation = new ProgressAnimation(progressBar);
                animation.setDuration(notifyItem.display.duration);
                animation.setInterpolator(new LinearInterpolator());
                progressBar.startAnimation(animation);
            } else {
                timerText.setVisibility(INVISIBLE);
                progressBar.setVisibility(INVISIBLE);
            }

            // Posted in both branches, so an item always closes after its duration unless dismiss
            // runs first.
            countdownHandler.sendEmptyMessageDelayed(MSG_AUTO_SKIP, notifyItem.display.duration);
        } else {
            dismiss(3);
        }
    }

    @Override
    protected void onFinishInflate() {
        shareLayout = (ShareButtonLayout) findViewById(R.id.notify_share_btn_layout);
        ButtonClickListener listener = new ButtonClickListener();

        buttonLayer = findViewById(R.id.button_layer);

        okButton = (Button) findViewById(R.id.btn_splash_ok);
        okButton.setOnClickListener(listener);

        timerText = (TextView) findViewById(R.id.btn_splash_timer);
        timerText.setOnClickListener(listener);

        skipText = (TextView) findViewById(R.id.btn_splash_skip);
        skipText.setOnClickListener(listener);

        progressBar = (ProgressBar) findViewById(R.id.splash_progress);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only countdown ticks are removed here; a queued auto-skip message is left in place.
        countdownHandler.removeMessages(MSG_COUNT_DOWN);
        elapsedSeconds = 0;
    }

    class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_splash_ok) {
                boolean handled = false;
                // Assumes an item has been set; a handler returning false, or no handler at all,
                // gives code 4.
                AppContext.ActionHandler actionHandler = AppContext.getActionHandler(notifyItem.action);
                if (actionHandler != null) {
                    handled = actionHandler.handle(notifyItem.id, null);
                }
                if (handled) {
                    dismiss(1);
                } else {
                    dismiss(4);
                }
            } else if (v.getId() == R.id.btn_splash_skip) {
                dismiss(2);
            }
        }
    }

    private void loadBackground() {
        String url = notifyItem.image.getUrl();
        String imagePath = AppContext.getCachedPath(url, notifyItem.id);
        // Loads the full-resolution file with no sampling.
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
    }

    private void updateButtons() {
        shareLayout.bind(notifyItem);
        // The OK layer is shown only when a button exists, the tooltype is not "non_act", and the
        // text is non-empty.
        if (notifyItem.display.button != null && !isNonActivity()) {
            String okText = notifyItem.display.button.text;
            int okTextColor = notifyItem.display.button.textColor;
            if (!TextUtils.isEmpty(okText)) {
                buttonLayer.setVisibility(VISIBLE);
                if (isValidToolType()) {
                    okButton.setText(okText.toUpperCase());
                } else {
                    okButton.setText(okText);
                }
                okButton.setTextColor(okTextColor);
            } else {
                buttonLayer.setVisibility(View.GONE);
            }
        } else {
            buttonLayer.setVisibility(View.GONE);
        }
        loadBackground();
    }

    public void setShareLayoutVisible(boolean isShow) {
        if (isShow) {
            shareLayout.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the share row's space in the layout, whereas GONE would collapse it.
            shareLayout.setVisibility(INVISIBLE);
        }
    }

    public void dismiss(int action) {
        // Cleared first so that no pending tick or auto-skip can fire after the callback has been
        // told of the dismissal.
        countdownHandler.removeCallbacksAndMessages(null);
        if (dismissCallback != null) {
            dismissCallback.onDismiss(action);
        }
    }

}
