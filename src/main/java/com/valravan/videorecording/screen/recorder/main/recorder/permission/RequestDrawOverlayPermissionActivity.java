/*
 * Drives the request for the draw-over-apps permission and reacts to its result. The activity is
 * started with an optional bundle whose "from" value selects the path. "guide" goes straight to
 * the permission check; anything else first shows a confirm dialog, and dismissing that dialog
 * starts the same check. The check either opens the system overlay settings for a result with
 * request code 12, or falls back to settings helpers. On one channel it also shows
 * MiuiDrawOverlayAuthorizeGuidance after a delay, with a home key listener that closes the banner.
 * onActivityResult checks the permission again, routes to local videos or starts the floating
 * window, shows a toast and finishes.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentarix.AppMixActivity;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.rom.ChannelManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.CustomDialog;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.HomeKeyReceiverManager;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class RequestDrawOverlayPermissionActivity extends BaseActivity {

    /**
     * Holds the "from" value of the launch bundle. It is null when the intent, the bundle or the
     * key is missing, and then the confirm dialog path is taken.
     */
    private String fromSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run first, because the path choice and the shown report both read fromSource.
        parseIntent();
        if (TextUtils.equals(fromSource, "guide")) {
            checkPermissionFlow();
        } else {
            showConfirmDialog(this);
        }
        reportXiaomiDrawOverlayShown();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle != null) {
                fromSource = bundle.getString("from");
            }
        }
    }

    // Redmi device running Android M or later
    private boolean isRedmiDevice() {
        // The SDK check comes first: on SDK 22 the result is false whatever the model. On SDK 23
        // or later, the result is true only when the trimmed model string contains the literal.
        boolean result = false;
        String model = Build.MODEL;
        if (Build.VERSION.SDK_INT >= 23 && model != null && model.trim().contains("Redmi")) {
            result = true;
        }
        return result;
    }

    private void showGuidanceDelayed() {
        // Waits 500 ms, then starts the banner from the application context, so the banner is
        // launched with NEW_TASK and does not rely on this activity being alive.
        ThreadUtils.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MiuiDrawOverlayAuthorizeGuidance.start(DuRecorderApplication.getAppContext());
                                    }
                                }, 500);
    }

    private void checkAndShowGuide() {
        // Models matched by isRedmiDevice get neither the watchdog nor the banner.
        if (isRedmiDevice()) {
            return;
        } else {
            startWatchdog();
            showGuidanceDelayed();
        }
    }

    private void startWatchdog() {
        // The listener is registered under the tag "Rdopa", which onDestroy uses to unregister it.
        // On a home key press it closes the banner through its quit broadcast and returns true.
        HomeKeyReceiverManager.start(this, "Rdopa", new HomeKeyReceiverManager.HomeKeyListener() {
            @Override
            public boolean shouldRemove() {
                MiuiDrawOverlayAuthorizeGuidance.stop();
                return true;
            }
        });
    }

    @Override
    public String getActivityAlias() {
        return "requestDrawOverlayPermissionActivity";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 12 is the request code used by requestOverlayPermission and passed to
        // SystemUtils.openOverlayPermissionForResult. Results for any other code go straight to
        // finish().
        if (requestCode == 12) {
            boolean canDrawOverlays = false;
            // Runtime exceptions propagate out of this callback; only checked exceptions fall back
            // to not granted.
            try {
                canDrawOverlays = SystemUtils.canDrawOverlays(getApplicationContext());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // treated as not granted
            }
            if (!canDrawOverlays) {
                DetailReporter.reportEvent("no_grant_draw_overlay_permission");
                // Only the "guide" path sends a refusal on to the local videos screen. It first
                // flags the home guide notice if the floating window setting is on.
                if (TextUtils.equals(fromSource, "guide")) {
                    if(AppPrefs.isShowWindow()){
                        AppPrefs.setNotifyShowHomeGuide(true);
                    }
                    AppMixActivity.start(getApplicationContext(), "localVideos");
                }
            } else {
                // When granted, the banner is closed first. Then either the local videos screen
                // opens (floating window setting already on) or the app's floating window starts
                // with the source "launcher".
                MiuiDrawOverlayAuthorizeGuidance.stop();
                if (AppPrefs.isShowWindow()) {
                    AppMixActivity.start(getApplicationContext(), "localVideos");
                } else {
                    ((DuRecorderApplication) DuRecorderApplication.getAppContext()).startFloatingWindow(true, "launcher");
                }

                DetailReporter.reportEvent("grant_draw_overlay_permission");
                reportGrantedOn();

                // The toast differs by path: the guide path asks the user to restart the app, and
                // the dialog path asks them to retry the feature.
                if (TextUtils.equals(fromSource, "guide")) {
                    ToastUtil.showLongToastText(getString(R.string.durec_enable_pop_window_restart_app, getString(R.string.app_name)));
                } else {
                    ToastUtil.showLongToastRes(R.string.durec_enable_pop_window_retry_feature);
                }
            }
        }
        // Finishes after every result, granted or not, and for any request code.
        finish();
    }


    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, RequestDrawOverlayPermissionActivity.class);
        // setFlags leaves only NEW_TASK. The bundle is attached under "bundle", which parseIntent
        // reads back; a null bundle leaves fromSource null.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        context.startActivity(intent);
    }

    private void showConfirmDialog(Context context) {
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(null);
        View view = LayoutInflater.from(context).inflate(com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_common_emoji_dialog_layout, null);
        ImageView emojiIcon = (ImageView) view.findViewById(R.id.emoji_icon);
        emojiIcon.setImageResource(R.drawable.durec_emoji_smile);

        View layoutTitle = view.findViewById(R.id.emoji_title);
        layoutTitle.setVisibility(View.GONE);


        TextView content = (TextView) view.findViewById(R.id.emoji_message);
        String appName = getString(R.string.app_name);
        String channel = ChannelManager.getHandler().getName();
        // The message is chosen by channel name: two named channels get their own text, and any
        // other channel gets the generic tip. Each is formatted with the app name.
        if (TextUtils.equals(channel, "xiaomi")) {
            content.setText(getString(R.string.durec_miui_alert_perm_msg, appName));
        } else if (TextUtils.equals(channel, "oppo")) {
            content.setText(getString(R.string.durec_turn_on_float_window_permission_prompt, appName));
        } else {
            content.setText(getString(R.string.durec_request_draw_overlay_permission_new_tip, appName));
        }
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DetailReporter.reportEvent("draw_overlay_ok");
                dialog.dismiss();
                reportOkClicked();
            }
        });
        // Touching outside cancels the dialog, and a cancel also fires the dismiss listener, so
        // the permission check runs whether or not OK was pressed.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                checkPermissionFlow();
            }
        });
        dialog.show();
        DetailReporter.reportEvent("draw_overlay_show");
    }

    private void checkPermissionFlow() {
        // On matching models, a successful start of the system overlay settings for a result
        // returns here and leaves this activity open for onActivityResult. If that start throws,
        // the general path below runs.
        if (isRedmiDevice() && requestOverlayPermission()) {
            return;
        } else if (!isOverlayPermissionGranted()) {
            if (!openOverlaySettingsPage()) {
                showPermissionFailure();
                AppPrefs.setAddFloatWindowPageGuide(false);
                DetailReporter.reportEvent("draw_overlay_cannot_start");
            } else {
                if (TextUtils.equals(ChannelManager.getHandler().getName(), "xiaomi")) {
                    checkAndShowGuide();
                }
            }
            finish();
        } else {
            // When the helper returns true, the activity stays open; the banner is shown only on
            // the channel tested here.
            if (TextUtils.equals(ChannelManager.getHandler().getName(), "xiaomi")) {
                checkAndShowGuide();
            }
        }
    }

    private boolean requestOverlayPermission() {
        // Opens the platform overlay settings scoped to this package through a "package" URI. Any
        // exception, such as no activity handling the action, yields false.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        try {
            startActivityForResult(intent, 12);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isOverlayPermissionGranted() {
        boolean result = false;
        try {
            // Any exception yields false, which sends checkPermissionFlow to the settings page
            // fallback.
            result = SystemUtils.openOverlayPermissionForResult(this, 12, getPackageName());
        } catch (Exception e) {

        }
        return result;
    }

    private boolean openOverlaySettingsPage() {
        try {
            // Both catch blocks report the same message with the exception, then fall through to
            // return false.
            return SystemUtils.openOverlayPermission(this, getPackageName());
        } catch (ActivityNotFoundException e) {
            DetailReporter.reportError("悬浮窗授权页面无法打开", e);
        } catch (Exception e) {
            DetailReporter.reportError("悬浮窗授权页面无法打开", e);
        }
        return false;
    }

    private void showPermissionFailure() {
        RequestPermissionFailureActivity.start(this, 2);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener added in startWatchdog before the base teardown; the tag must
        // match the one used there.
        HomeKeyReceiverManager.stop(this, "Rdopa");
        super.onDestroy();
        DetailReporter.reportSimpleEvent("request_overlay_activity_destroy");
    }

    private void reportXiaomiDrawOverlayShown() {
        if (TextUtils.equals(ChannelManager.getHandler().getName(), "xiaomi")) {
            // Sent only on one channel, and only for a non-empty source other than "guide", so a
            // launch without a bundle reports nothing.
            if (!TextUtils.isEmpty(fromSource) && !TextUtils.equals(fromSource, "guide")) {
                ReportUtils.reportKeyValue("record_details", "xiaomi_draw_overlay", null);
            }
        }
    }

    private void reportGrantedOn() {
        if (TextUtils.equals(ChannelManager.getHandler().getName(), "xiaomi")) {
            if (!TextUtils.isEmpty(fromSource)) {
                // A non-empty source other than "guide" is labelled "dialog"; an empty or null
                // source sends nothing.
                if (TextUtils.equals(fromSource, "guide")) {
                    ReportUtils.reportKeyValue("record_details", "xiaomi_draw_overlay_on", "guide");
                } else {
                    ReportUtils.reportKeyValue("record_details", "xiaomi_draw_overlay_on", "dialog");
                }
            }
        }
    }

    private void reportOkClicked() {
        if (TextUtils.equals(ChannelManager.getHandler().getName(), "xiaomi")) {
            // Uses the same filter as the shown report: one channel, a non-empty source, and not
            // "guide".
            if (!TextUtils.isEmpty(fromSource) && !TextUtils.equals(fromSource, "guide")) {
                ReportUtils.reportKeyValue("record_details", "xiaomi_draw_overlay_ok", null);
            }
        }
    }
}
