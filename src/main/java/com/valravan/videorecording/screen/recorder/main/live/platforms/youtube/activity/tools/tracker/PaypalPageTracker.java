/*
 * Sends one "show" event through ReportUtils.reportEventWithBundle, tagged with the PayPal account
 * edit page. It keeps no state and needs no earlier call.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.tracker;

import android.os.Bundle;

import static com.valravan.videorecording.screen.recorder.report.ReportUtils.reportEventWithBundle;

/**
 * Analytics of the PayPal account page, sent like YoutubeReport's events.
 */
public class PaypalPageTracker {

    public static void reportPageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "paypal_account_edit");
        reportEventWithBundle("show", bundle);
    }
}
