/*
 * Explains why notification-listener access is needed, then sends the user to the system access
 * settings with a guide overlay. start() passes the error text and a low-memory flag as extras.
 * onCreate finishes at once if the text is missing or blank, and otherwise shows the dialog.
 * Confirming opens settings, registers a ready callback, a home-key watcher and a delayed bottom
 * guide window, then finishes. Those pieces keep running after the activity is gone, so they use
 * the application context, and a flag stops onDestroy from removing the watcher. Each step is
 * reported as a settings_details event.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.DuNotificationListenerService;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.PermissionGuidanceWindow;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.HomeKeyReceiverManager;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class RequestNotiAccessPermissionActivity extends BaseActivity {

    /**
     * Guide overlay shown after settings opens. It is created only after the 200 ms delay, so it
     * can still be null when the home key or ready callback fires, hence their null checks.
     */
    private PermissionGuidanceWindow floatingWindow;

    /**
     * Set to true once watchHomeKey registers the receiver. onDestroy then leaves the receiver
     * running, so it can dismiss the guide window and show the failure toast after this activity
     * has finished.
     */
    private boolean homeKeyListenerOutlivesActivity;

    public static void start(Context context, String errMsg, boolean isLowMemory) {
        Intent intent = new Intent(context, RequestNotiAccessPermissionActivity.class);
        // Starting from a non-activity context such as a service or the application needs
        // FLAG_ACTIVITY_NEW_TASK for startActivity to work.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("text", errMsg);
        intent.putExtra("lowmem", isLowMemory);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String text = intent.getStringExtra("text");
            boolean isLowMemory = intent.getBooleanExtra("lowmem", false);
            // Whitespace-only text counts as missing. For example, "  " trims to length 0, so the
            // activity falls through to finish() without showing anything.
            if (text != null && text.trim().length() > 0) {
                showFailureDialog(text, isLowMemory);
                return;
            }
        }
        finish();
    }

    @Override
    public String getActivityAlias() {
        return "rnapa";
    }

    @Override
    protected void onDestroy() {
        // If the user never confirmed, any receiver under the "rnapa" tag is stopped here. After
        // confirmation it must survive finish().
        if (!homeKeyListenerOutlivesActivity) {
            HomeKeyReceiverManager.stop(this, "rnapa");
        }
        super.onDestroy();
    }

    private void showGuideWindowDelayed() {
        // The window is built 200 ms after being posted, with the application context, because
        // this activity finishes right after openAccessSettings returns.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatingWindow = new PermissionGuidanceWindow(DuRecorderApplication.getAppContext());
                floatingWindow.setGravity(Gravity.BOTTOM);

                floatingWindow.setContentView(createGuideView(RequestNotiAccessPermissionActivity.this));
                floatingWindow.setHint(getString(R.string.durec_usage_permission_guide_hint, getString(R.string.app_name)));
                floatingWindow.show();
            }
        }, 200);
    }

    private View createGuideView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance, null);
        // In the guidance layout, the switch icon is shown and the state text hidden.
        view.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
        view.findViewById(R.id.text_state).setVisibility(View.GONE);
        return view;
    }

    private void watchHomeKey() {
        homeKeyListenerOutlivesActivity = true;
        // Registered with the application context under the same "rnapa" tag that onDestroy stops.
        HomeKeyReceiverManager.start(getApplicationContext(), "rnapa", new HomeKeyReceiverManager.HomeKeyListener() {
            @Override
            public boolean shouldRemove() {
                Context context = DuRecorderApplication.getAppContext();
                // Pressing home while listener access is still off shows the failure toast. Either
                // way the guide window is then dismissed.
                if (!DuNotificationListenerService.NotificationAccess.isListenerEnabled(context)) {
                    ToastUtil.showLongToastText(context, getString(R.string.durec_open_notification_access_fail, getString(R.string.app_name)));
                }
                if (floatingWindow != null) {
                    floatingWindow.dismiss();
                }
                return true;
            }
        });
    }

    private void openAccessSettings() {
        // The callback clears itself first so a later ready event does not repeat it. It then
        // opens the app's local videos screen, removes the guide window and reports success.
        DuNotificationListenerService.setListener(new DuNotificationListenerService.ListenerCallback() {
            @Override
            public void onReady() {
                DuNotificationListenerService.setListener(null);
                AppMixActivity.start(getApplicationContext(), "localVideos");
                if (floatingWindow != null) {
                    floatingWindow.dismiss();
                }
                ReportUtils.reportKeyValue("settings_details", "noti_access_opened", "splash");
            }
        });
        // Settings is launched first. The home watcher and the delayed guide window are set up
        // only after that.
        DuNotificationListenerService.NotificationAccess.openAccessSettings(this);
        watchHomeKey();
        showGuideWindowDelayed();
    }

    private void showFailureDialog(String text, final boolean isLowMemory) {
        View view = LayoutInflater.from(this).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_notification_perm_guidance_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(text);

        // The title is cleared so only the custom emoji view shows. Back or an outside tap counts
        // as refusal: a failure toast, a "noti_access_close" report, then finish.
        new CustomDialog.CustomDialogBuilder(this)
                .setTitle((String) null)
                .setCancelable(true)
                .setCustomView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToastUtil.showLongToastText(getString(R.string.durec_open_notification_access_fail, getString(R.string.app_name)));
                        ReportUtils.reportKeyValue("settings_details", "noti_access_close", "outside");
                        finish();
                    }
                })
                .setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // openAccessSettings runs while this activity is still alive so it can
                        // launch settings from it. finish() comes after, leaving the home-key
                        // receiver and guide window to outlive it.
                        dialog.dismiss();
                        openAccessSettings();
                        ReportUtils.reportKeyValue("settings_details", "noti_access_ok", buildStatSource(isLowMemory));
                        finish();
                    }
                })
                .create()
                .show();
        // The show event uses the same source string as the OK event, so both can be matched per
        // device.
        ReportUtils.reportKeyValue("settings_details", "noti_access_show", buildStatSource(isLowMemory));
    }

    /**
     * Builds the report source as prefix, model and total memory joined by underscores. For
     * example, low memory, model X1 and total memory 2048 give "RAM_X1_2048"; without low memory
     * it would be "device_X1_2048".
     */
    private String buildStatSource(boolean isLowMemory) {
        StringBuilder sb = new StringBuilder();
        if (isLowMemory) {
            sb.append("RAM");
        } else {
            sb.append("device");
        }
        sb.append("_").append(com.daldato.DXStatService.a.DeviceInfo.getModel(this)).append("_").append(SystemUtils.getTotalMemory());
        return sb.toString();
    }
}
