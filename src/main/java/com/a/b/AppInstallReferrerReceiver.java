/*
 * Records the install referrer as analytics action 0 when the broadcast arrives, unless the
 * analytics library says it was already recorded. The "referrer" extra becomes a parameter;
 * intents without extras record nothing, and exceptions are only printed.
 */
package com.a.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.firelytics.Firelytic;
import app.firelytics.event.FirelyticEvent;

public class AppInstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Firelytic.instance().isInstallReferrerRecorded())
                return;

            if (intent != null && intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                FirelyticEvent.with(context)
                        .action(0)
                        .addParam("referrer", bundle.getString("referrer"))
                        .record();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
