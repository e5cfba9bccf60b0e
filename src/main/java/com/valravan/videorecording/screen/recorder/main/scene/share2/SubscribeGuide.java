/*
 * Offers, through a dialog, a subscription to the app's YouTube channel, but only when the feature
 * flag is on, the guide has not been recorded as shown, and the YouTube app is installed. The
 * dialog is built right away but shown through DialogActivity 300 ms later, when the shown flag is
 * saved and a show event is reported. The static subscribeDialog holds the shown dialog until it
 * is dismissed. notifyIfShareToYtb separately sends a local broadcast when a share went to the
 * YouTube package.
 */
package com.valravan.videorecording.screen.recorder.main.scene.share2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screen.recorder.main.settings.SettingsItems;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SubscribeGuide {
    private static final java.lang.String TAG = "sbscrbgdmngr";
    /**
     * Set by DialogActivity's callback to the dialog that was shown, and cleared when the dialog
     * is dismissed or subscribe is clicked.
     */
    private static CustomDialog subscribeDialog = null;

    public SubscribeGuide() {
    }

    public static void showSubscribeGuide(final Context context) {
        if (!FeatureFlags.subscribeGuideEnabled) {
            return;
        }
        // Once the flag has been saved, every later call returns here.
        if (LiveToolsPrefs.isYtbSubscribeGuideShown()) {
            return;
        }
        if (!PackageUtils.isPackageInstalled(context, "com.google.android.youtube")) {
            Logger.info(TAG, "youtube is uninstall !");
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.durec_subscribe_guide_dialog_layout, null);

        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(context)
                .setTitle((String) null)
                .setCustomView(view)
                .setCancelable(true)
                .setButtonTheme(-1)
                .setPositiveButton(R.string.durec_common_subscribe, (dialog, which) -> {
                    // Reports the click, closes the dialog, and then opens the channel URL in the
                    // YouTube app.
                    reportSubscribeClick();
                    if (subscribeDialog != null) {
                        subscribeDialog.dismiss();
                        subscribeDialog = null;
                    }
                    PackageUtils.openUrlWithPackage(context, "com.google.android.youtube", SettingsItems.getChannelUrl());
                })
                .setOnDismissListener((DialogInterface.OnDismissListener) dialog -> subscribeDialog = null);
        // new Handler() binds to the calling thread's Looper, so this method has to be called on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(() -> {
            DialogActivity.show(context, builder, true, false, dialog -> subscribeDialog = dialog, "Youtube订阅引导对话框");
            // The flag is saved only when the delayed task runs, so a second call within the 300
            // ms still passes the check at the top.
            LiveToolsPrefs.setYtbSubscribeGuideShown(true);
            reportSubscribeShow();

        }, 300);
    }

    /**
     * Does nothing when the package name is empty or the context is null.
     */
    public static void notifyIfShareToYtb(final Context context, String pkgName) {
        Logger.info(TAG, "notifyIfShareToYTB package = " + pkgName);
        if (TextUtils.isEmpty(pkgName) || context == null) {
            return;
        }

        if (pkgName.equals("com.google.android.youtube")) {
            // Sent only for the exact YouTube package name. LocalBroadcastManager delivers it only
            // to receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_share_video_to_ytb"));
        }
    }

    /**
     * Reports a "click" event for the subscribe_channel page, with the button named "subscribe".
     */
    public static void reportSubscribeClick() {
        Bundle event = new Bundle();
        event.putString("page", "subscribe_channel");
        event.putString("btn", "subscribe");
        ReportUtils.reportEventWithBundle("click", event);
    }

    /**
     * Reports a "show" event for the subscribe_channel page, with no button field.
     */
    public static void reportSubscribeShow() {
        Bundle event = new Bundle();
        event.putString("page", "subscribe_channel");
        ReportUtils.reportEventWithBundle("show", event);
    }

}
