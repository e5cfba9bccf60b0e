/*
 * Handles a tap on the notification access card in the settings list. It clears the card's dot,
 * opens the system notification access screen, and 200 ms later shows a bottom guidance window
 * built with the switch-icon variant of the guide view. It then records that the guide was shown
 * and reports the click.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.view.Gravity;
import android.view.View;

import com.valravan.videorecording.screen.recorder.DuNotificationListenerService;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.PermissionGuidanceWindow;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class NotiAccessClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    NotiAccessClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.resetItem(R.id.setting_item_noti_permission);

        DuNotificationListenerService.NotificationAccess.openAccessSettings(fragment.getContext());

        // The window is built inside the delayed task, after the access screen has been asked to
        // open, and is kept on the fragment's notiGuideWindow field.
        ThreadUtils.postDelayed(new Runnable() {
            @Override public void run() {
                fragment.notiGuideWindow = new PermissionGuidanceWindow(fragment.getContext());
                fragment.notiGuideWindow.setGravity(Gravity.BOTTOM);
                // false selects the variant with the switch icon shown and the state text hidden.
                fragment.notiGuideWindow.setContentView(fragment.buildNotiGuideView(fragment.getContext(), false));
                fragment.notiGuideWindow.setHint(
                        fragment.getString(R.string.durec_usage_permission_guide_hint, fragment.getString(R.string.app_name)));
                fragment.notiGuideWindow.show();
            }
        }, 200);

        // From now on refreshStates builds this card without a dot, so the hint appears only until
        // the first tap.
        AppPrefs.markTurnOnPermGuideShown();

        ReportUtils.reportKeyValue("settings_details", "noti_access_click", "");
    }
}
