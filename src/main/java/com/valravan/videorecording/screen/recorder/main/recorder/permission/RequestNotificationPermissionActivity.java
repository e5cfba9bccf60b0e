/*
 * Asks the user to allow the app to post notifications and opens the system notification settings
 * for it. onCreate shows an emoji dialog at once. Confirming first tries to open settings for a
 * result with request code 13. If that fails it falls back to a plain launch, and if that also
 * fails it shows the notification failure screen and finishes. When settings were opened for a
 * result, onActivityResult rechecks whether notifications are enabled, starts the floating window
 * if so, and always finishes. Each step is logged through DetailReporter.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class RequestNotificationPermissionActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPermissionDialog(this);
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 13, the one from openSettingsForResult, is checked. Any other result just
        // finishes.
        if (requestCode == 13) {
            // Whether posting is allowed is read back from NotificationManagerCompat; resultCode
            // is not used.
            boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (!enabled) {
                Logger.info("rnpa", "Could not post notification!!!!");
            } else {
                Logger.info("rnpa", "Can post notification!!!!");
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).startFloatingWindow(true, "launcher");
                DetailReporter.reportEvent("noti_permission_on");
            }
        }
        finish();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RequestNotificationPermissionActivity.class);
        // Unlike the other start helpers in this package, no FLAG_ACTIVITY_NEW_TASK is set here.
        context.startActivity(intent);
    }

    private void showPermissionDialog(Context context) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(null);
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(getString(R.string.durec_allow_notification_permission_prompt, getString(R.string.app_name)));
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DetailReporter.reportEvent("noti_permission_ok");
                // When this launch succeeds, the activity stays open for onActivityResult, so it
                // is not finished here.
                boolean success = openSettingsForResult();
                if (!success) {
                    success = openSettings();
                    if (!success) {
                        showFailureScreen();
                        // When neither launch works, the notification settings-page guide
                        // preference is turned off and the failure is reported both as an event
                        // and as an error.
                        AppPrefs.setAddSettingNotifyPageGuide(false);
                        DetailReporter.reportEvent("noti_permission_cannot_start");
                        DetailReporter.reportError("通知授权页面无法打开", null);
                    }
                    finish();
                }
                dialogInterface.dismiss();
            }
        });
        // Back or an outside tap cancels the dialog, which only finishes, with no report.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
        DetailReporter.reportEvent("noti_permission_show");
    }

    private boolean openSettingsForResult() {
        boolean ret = false;
        try {
            // Any exception is swallowed and counts as failure, which lets the click handler fall
            // back to openSettings.
            ret = SystemUtils.openNotificationSettingsForResult(this, 13, getPackageName(), getString(R.string.app_name));
        } catch (Exception ex) {

        }
        return ret;
    }

    private boolean openSettings() {
        boolean ret = false;
        try {
            ret = SystemUtils.openNotificationSettings(this, getPackageName(), getString(R.string.app_name));
        } catch (ActivityNotFoundException ex) {
            DetailReporter.reportEvent("noti_permission_cannot_start");
            DetailReporter.reportError("通知授权页面无法打开", ex);
        } catch (Exception ex) {
            DetailReporter.reportEvent("noti_permission_cannot_start");
            DetailReporter.reportError("通知授权页面无法打开", ex);
        }
        return ret;
    }

    private void showFailureScreen() {
        // Type 1 makes the failure activity show the notification guide text.
        RequestPermissionFailureActivity.start(this, 1);
    }

    @Override
    public String getActivityAlias() {
        return "requestNotificationPermissionActivity";
    }

}
