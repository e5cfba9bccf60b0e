/*
 * Handles the install-referrer broadcast. When the action matches and the AppPrefs flag is not yet
 * set, it reads the "referrer" extra, sets the flag, stores the referrer and passes it to
 * ReportManager. The referrer may be null if the extra is absent.
 */
package com.valravan.videorecording.screen.recorder.report.pasta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("InstallReferrerReceiver", "InstallReferrerReceiver。onReceive: ");
        final String action = intent.getAction();
        if (TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            if (!AppPrefs.isRateRequested()) {
                final Bundle extraData = intent.getExtras();
                if (extraData != null) {
                    String referrer = extraData.getString("referrer");
                    // The flag is set before reporting, so a repeated broadcast is ignored. When
                    // extras are null nothing is marked, and a later broadcast can still be
                    // handled.
                    AppPrefs.markRateRequested();
                    AppPrefs.setReferrer(referrer);
                    ReportManager.getInstance(context).reportInstallReferrer(context, referrer);
                }
            }
        }
    }
}
