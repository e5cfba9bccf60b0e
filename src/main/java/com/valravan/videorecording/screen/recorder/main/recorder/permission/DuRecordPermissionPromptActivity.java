/*
 * On first run it shows an explanatory dialog in which an animated hand taps a checkbox and then a
 * start button. Only after that dialog is dismissed does it request the MediaProjectionManager
 * screen-capture intent; later runs request it at once. onActivityResult stores the system's code
 * and data and calls finish. finishWithResult then sends them out as a local broadcast with the
 * permission action. The resultReported guard means the broadcast goes out once, whether the
 * activity ends through the result, finish, onDestroy or the home-key listener. Back presses are
 * ignored.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.HomeKeyReceiverManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Activity that asks the user to grant the screen recording permission.
 */
public class DuRecordPermissionPromptActivity extends BaseActivity {
    private static final String TAG = "DuRecordPermissionPromptActivity";

    /**
     * Only results carrying this request code are stored in onActivityResult.
     */
    private static final int RC_CAPTURE_SCREEN = 1;

    /**
     * Set before the broadcast is sent, so re-entrant and later calls to finishWithResult return
     * at once.
     */
    private boolean resultReported = false;

    /**
     * When the home-key manager calls shouldRemove, the flow ends with whatever result is stored.
     * That result is RESULT_CANCELED unless onActivityResult already ran.
     */
    private HomeKeyReceiverManager.HomeKeyListener finishCallback = new HomeKeyReceiverManager.HomeKeyListener() {
        @Override
        public boolean shouldRemove() {
            finishWithResult();
            return true;
        }
    };

    private ImageView checkbox;
    private TextView startNowText;
    private ImageView handView;

    /**
     * Defaults to cancelled, so any ending before a system result reports a cancel.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private AnimatorSet showAnimator;
    private AnimatorSet selectAnimator;
    private Intent resultData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is reset before the dialog is shown, so the explanation appears only on this
        // one run.
        if (AppPrefs.isFirstRunPrompt()) {
            AppPrefs.resetFirstRunPrompt();
            showPermissionDialog();
        } else {
            requestScreenCapture();
        }

        Logger.debug(TAG, "onCreate");
        // Started after the request is issued, and stopped again in onActivityResult.
        HomeKeyReceiverManager.start(this, "permission", finishCallback);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        SystemUiCrashChecker.reportCrashIfQuick(this);
        // Covers destruction without a prior result; if a result was already reported, the guard
        // makes this a no-op.
        finishWithResult();
        super.onDestroy();
    }

    private void showPermissionDialog() {
        View view = View.inflate(this, R.layout.durec_permission_dialog_layout, null);
        TextView msgText = view.findViewById(R.id.durec_permission_prompt_msg);
        // The app name is substituted into the HTML-formatted message.
        msgText.setText(Html.fromHtml(getString(R.string.durec_permission_prompt_msg, getString(R.string.app_name))));
        new CustomDialog.CustomDialogBuilder(this)
                .setCustomView(view)
                .setCancelable(true)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        reportEvent("authorization_click");
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SystemUiCrashChecker.recordStartTime();
                requestScreenCapture();

                cancelAnimators();
            }
        }).show();

        checkbox = view.findViewById(R.id.durec_permission_prompt_checkbox);
        startNowText = view.findViewById(R.id.durec_permission_prompt_start_now);
        handView = view.findViewById(R.id.durec_permission_prompt_hand);

        // Screen positions are only valid after layout, so the targets are computed in a one-shot
        // layout listener that removes itself after the first pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] checkboxLoc = new int[2];
                int[] handViewLoc = new int[2];
                getLocation(checkbox, checkboxLoc);
                getLocation(handView, handViewLoc);

                int width = checkbox.getWidth();
                int height = checkbox.getHeight();

                float handTranslationX = handView.getTranslationX();
                float handTranslationY = handView.getTranslationY();

                // The target moves the hand's top-left to the checkbox centre. For example,
                // checkbox x 300 and width 40, hand x 200 with translation 0, gives 300 - 200 + 0
                // + 20 = 120. The width is halved with integer division.
                float endHandTranslationX = checkboxLoc[0] - handViewLoc[0] + handTranslationX + width / 2;
                float endHandTranslationY = checkboxLoc[1] - handViewLoc[1] + handTranslationY + height / 2;

                startHandAnimation(handView, handTranslationX, handTranslationY, endHandTranslationX, endHandTranslationY);

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        reportEvent("authorization_show");
    }

    private void getLocation(View view, int[] location) {
        view.getLocationOnScreen(location);
    }

    private void startHandAnimation(final View view, final float fromX, final float fromY, final float toX, final float toY) {
        // Runs after 100 ms on a Handler bound to the creating thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);

                showAnimator = new AnimatorSet();
                showAnimator.playTogether(animatorX, animatorY);
                showAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // When the hand arrives, the checkbox shows as checked. The next target is
                        // recomputed from the hand's new position using the same formula.
                        checkbox.setImageResource(R.drawable.durec_permission_prompt_check_icon);

                        int[] startNowLoc = new int[2];
                        int[] handViewLoc = new int[2];
                        getLocation(startNowText, startNowLoc);
                        getLocation(handView, handViewLoc);

                        int width = startNowText.getWidth();
                        int height = startNowText.getHeight();

                        float handTranslationX = handView.getTranslationX();
                        float handTranslationY = handView.getTranslationY();

                        float endHandTranslationX = startNowLoc[0] - handViewLoc[0] + handTranslationX + width / 2;
                        float endHandTranslationY = startNowLoc[1] - handViewLoc[1] + handTranslationY + height / 2;

                        startSelectAnimation(handView, handTranslationX, handTranslationY, endHandTranslationX, endHandTranslationY);
                    }
                });
                // The hand takes 800 ms to reach the checkbox; the second move waits 200 ms and
                // then takes 1500 ms.
                showAnimator.setDuration(800);
                showAnimator.start();
            }
        }, 100);

    }

    private void startSelectAnimation(final View view, final float fromX, final float fromY, final float toX, final float toY) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);

                selectAnimator = new AnimatorSet();
                selectAnimator.playTogether(animatorX, animatorY);
                selectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Ends the sequence by marking the start text as selected.
                        startNowText.setSelected(true);

                        super.onAnimationEnd(animation);
                    }
                });
                selectAnimator.setDuration(1500);
                selectAnimator.start();
            }
        }, 200);
    }

    /**
     * Stops both hand animations and drops their listeners.
     */
    private void cancelAnimators() {
        if (showAnimator != null) {
            // Listeners are removed first because end() fires onAnimationEnd, which would
            // otherwise start the next step or change the views.
            showAnimator.removeAllListeners();
            showAnimator.end();
            showAnimator.cancel();
        }

        if (selectAnimator != null) {
            selectAnimator.removeAllListeners();
            selectAnimator.end();
            selectAnimator.cancel();
        }

    }

    private void requestScreenCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // The system picker is launched for a result. If no activity handles the intent, the
            // catch below reports the device and explains the failure.
            Intent permissionIntent = manager.createScreenCaptureIntent();
            startActivityForResult(permissionIntent, RC_CAPTURE_SCREEN);
        } catch (ActivityNotFoundException error) {
            // The report text joins the display build, manufacturer and model with underscores. If
            // reading Build.DISPLAY throws, that prefix stays empty.
            String hwInfo = "";
            try {
                hwInfo = Build.DISPLAY + "_";
            } catch (Exception e) {
                Logger.error(TAG, "Failed to get the hw info.", e);
            }
            reportEvent("authorization_no_found", hwInfo + com.daldato.DXStatService.a.DeviceInfo.getManufacturer(this) + '_'
                    + com.daldato.DXStatService.a.DeviceInfo.getModel(this));
            // Closing this dialog finishes the activity, which reports a cancel.
            showUnableToObtainDialog();
        }

    }

    @Override
    public void finish() {
        // finishWithResult calls finish again. The resultReported flag, set before that second
        // call, stops the recursion.
        super.finish();
        Logger.debug(TAG, "finish");
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");

        HomeKeyReceiverManager.stop(this, "permission");

        // Any other request code leaves the default cancelled result in place.
        if (requestCode == RC_CAPTURE_SCREEN) {
            this.resultCode = resultCode;
            this.resultData = data;
        }

        finish();
    }

    private void sendResultBroadcast(int resultCode, Intent data) {
        Intent intent = new Intent(this, RecordService.class);
        intent.setAction("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION");
        // On a cancel the data is null.
        intent.putExtra("data", data);
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The empty body makes back do nothing, so the flow ends only through the result, a dialog or
     * the home-key listener.
     */
    @Override
    public void onBackPressed() {
    }

    private void showUnableToObtainDialog() {
        View dialogView = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);

        ImageView dialogIcon = dialogView.findViewById(R.id.emoji_icon);
        dialogIcon.setImageResource(R.drawable.durec_system_lacked_dialog_warn);

        View dialogTitle = dialogView.findViewById(R.id.emoji_title);
        dialogTitle.setVisibility(View.GONE);

        TextView dialogMessage = dialogView.findViewById(R.id.emoji_message);
        dialogMessage.setText(R.string.durec_unable_to_obtain_permission_prompt);

        new CustomDialog.CustomDialogBuilder(this)
                .setCancelable(true)
                .setCustomView(dialogView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.durec_common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();

        ReportUtils.reportEvent("无法获取录制权限对话框");
    }

    private void finishWithResult() {
        if (resultReported) {
            return;
        }
        resultReported = true;

        // Both RESULT_OK and non-null data are needed. RESULT_OK with null data is treated as a
        // cancel and shows the no-permission toast.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            sendResultBroadcast(Activity.RESULT_OK, resultData);
            reportEvent("authorization_ok");

            finish();
        } else {
            ToastUtil.showLongToastRes(this, R.string.durec_no_permission_tip);
            sendResultBroadcast(Activity.RESULT_CANCELED, null);
            reportEvent("authorization_cancel", "resultCode = " + resultCode);

            finish();
        }
    }

    private void reportEvent(String action_event) {
        reportEvent(action_event, null);
    }

    /**
     * The single-argument overload passes null as obj.
     */
    private void reportEvent(String event, String obj) {
        ReportUtils.reportKeyValue("record_details", event, obj);
    }

    @Override
    public String getActivityAlias() {
        return "请求录制权限对话框";
    }
}
