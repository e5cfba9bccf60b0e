/*
 * Launch screen that runs the startup flow when it is created. On the one device model that cannot
 * get screen recording permission it shows a dialog whose dismissal finishes the activity;
 * otherwise it creates a StartupFlow, offers an update, cancels the scene-guide notification and
 * reports the open. onRetry reruns or finishes, onPermissionChecked turns off screenshot and GIF
 * windows on failure, and the what's-new result is passed back to StartupFlow through
 * onActivityResult. getContext and getActivityAlias serve the StartupFlowHost interface. On
 * destroy the home-key receiver is stopped and settings are preloaded.
 */
package com.valravan.videorecording.screen.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.common.PreloadManager;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.report.usage.UsageTracker;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.notification.NotificationHelper;
import com.valravan.videorecording.screen.recorder.utils.HomeKeyReceiverManager;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;

public class SplashActivity extends BaseActivity  implements StartupFlow.StartupFlowHost
{
    private StartupFlow startupFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runStartupFlow();
    }

    /**
     * true reruns the whole flow, alias check and open reports included; false finishes the
     * activity.
     */
    final void onRetry(boolean yes) {
        if (yes) {
            runStartupFlow();
        } else {
            finish();
        }
    }

    /**
     * Only a failed check acts; true leaves both features as they are.
     */
    final void onPermissionChecked(boolean ok) {
        if (!ok) {
            disableScreenshotAndGif();
        }
    }



    /**
     * Both features are turned off through the application context, so the change outlives this
     * activity.
     */
    private void disableScreenshotAndGif() {
        ScreenshotWindowManager.disable(getApplicationContext());
        GifFloatManager.disableGif(getApplicationContext());
    }

    private void runStartupFlow() {
        // Returns before a StartupFlow is created, so startupFlow stays null on that path while
        // the dialog ends the activity.
        if(!validateAlias())
            return;

        // Each retry makes a new StartupFlow that replaces the earlier one.
        startupFlow = new StartupFlow(this);
        startupFlow.offerUpdate();
        
        // cancel the scene guide notification
        NotificationHelper.cancelByTag(getApplicationContext(),
                "SCENE_GUIDE");
        // These reports run every time runStartupFlow() succeeds, so each retry reports again.
        ReportUtils.reportDau();
        UsageTracker.reportOpen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StartupFlow.WHAT_IS_NEW_REQUEST_CODE) {
            // The what's-new result restarts the guide flow. startupFlow is set in
            // runStartupFlow(), and a failed alias check leaves it null.
            startupFlow.resetAndAdvance();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the home-key receiver under key 'say', then preloads settings after the splash
        // screen has gone.
        HomeKeyReceiverManager.stop(this, "say");
        PreloadManager.preloadSettings();

        registerQuitReceiver();
    }

    /**
     * The do-while(false) lets each condition that does not match break out to return true. Only
     * API 22 with product 'hwSCL-Q' and a matching model and manufacturer returns false, after
     * showing the dialog and reporting the model and manufacturer. An exception is logged and
     * counts as passing.
     */
    public boolean validateAlias() {
        do {
            if (Build.VERSION.SDK_INT != 22) {
                break;
            }
            try {
                if (!TextUtils.equals(Build.PRODUCT, "hwSCL-Q")) {
                    break;
                }
                String aliasModel = Build.MODEL;
                String manufacturer = Build.MANUFACTURER;
                if (aliasModel.contains("Y6") && manufacturer.equalsIgnoreCase("Huawei")) {
                    // this device cannot obtain the screen recording permission
                    showUnableToObtainDialog();
                    ReportUtils.reportKeyValue("record_details",
                            "hw_y6", "model:" + aliasModel + ",manufacturer:" + manufacturer);
                    return false;
                }
            } catch (Exception e) {
                ReportUtils.logError("record_details", e);
            }
        } while (false);
        return true;
    }

    private void showUnableToObtainDialog() {
        // Reuses the common emoji dialog layout, hiding its title and setting a warning icon and
        // the unable-to-obtain-permission message.
        View view = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView emoji = (ImageView) view.findViewById(
                com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_icon);
        emoji.setImageResource(
                com.screenshot.REC.screen.recorder.free.durecorder.R.drawable.durec_system_lacked_dialog_warn);
        View title = view.findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_title);
        title.setVisibility(View.GONE);
        TextView messageText = (TextView) view.findViewById(
                com.screenshot.REC.screen.recorder.free.durecorder.R.id.emoji_message);
        messageText.setText(
                com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_unable_to_obtain_permission_prompt);

        // The OK button dismisses the dialog, which runs the dismiss listener, so the activity
        // finishes instead of going on with startup.
        new CustomDialog.CustomDialogBuilder(this)
                .setCancelable(true)
                .setCustomView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void registerQuitReceiver() {

    }

    @Override
    public Context getContext() {
        // The activity itself is the context handed to StartupFlow.
        return this;
    }

    @Override
    public String getActivityAlias() {
        // Fixed alias string for this screen, returned the same on each call.
        return "闪屏页" ;
    }
}
