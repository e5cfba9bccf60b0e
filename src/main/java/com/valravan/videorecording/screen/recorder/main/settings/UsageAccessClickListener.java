/*
 * Handles a tap on the usage access card: it clears the card's dot, opens the usage access screen
 * with request code 9834, and 200 ms later shows a bottom guidance window with the state-text
 * variant of the guide view. SettingsFragment.onActivityResult dismisses that window when the
 * request returns.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.view.Gravity;
import android.view.View;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.PermissionGuidanceWindow;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.UsageAccessUtils;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

class UsageAccessClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    UsageAccessClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.resetItem(R.id.setting_item_usage);

        // If opening the screen throws, the error is logged, no window is posted and the guide
        // stays unmarked, but the click is still reported.
        try {
            UsageAccessUtils.openUsageAccessSettings(fragment, 9834);
            ThreadUtils.postDelayed(new Runnable() {
                @Override public void run() {
                    fragment.usageGuideWindow = new PermissionGuidanceWindow(fragment.getContext());
                    fragment.usageGuideWindow.setGravity(Gravity.BOTTOM);
                    // true selects the variant with the state text shown and the switch icon
                    // hidden.
                    fragment.usageGuideWindow.setContentView(fragment.buildNotiGuideView(fragment.getContext(), true));
                    fragment.usageGuideWindow.setHint(
                            fragment.getString(R.string.durec_usage_permission_guide_hint, fragment.getString(R.string.app_name)));
                    fragment.usageGuideWindow.show();
                }
            }, 200);

            // Once marked, refreshStates builds this card without a dot.
            AppPrefs.markUpdateAppGuideShown();
        } catch (UsageAccessUtils.UsageAccessException ex) {
            ReportUtils.logError("settings_details", ex);
        }

        ReportUtils.reportKeyValue("settings_details", "usage_access_click", "");
    }
}
