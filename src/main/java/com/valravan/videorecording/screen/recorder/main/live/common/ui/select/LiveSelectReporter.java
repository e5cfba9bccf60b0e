/*
 * Builds small Bundles for tamago events on the live select dialog and the login, and sends each
 * one, with the same event name and the same Bundle instance, to both
 * ReportUtils.reportEventWithBundle and AsyncReporter. Show and click events carry page and btn
 * keys; login events carry an event key naming the step.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.select;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.AsyncReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class LiveSelectReporter {
    public static void reportShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_select_dialog");
        bundle.putString("btn", "tamago");
        ReportUtils.reportEventWithBundle("show", bundle);
        AsyncReporter.getInstance().report("show", bundle);
    }

    public static void reportPlatformClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_select_dialog");
        bundle.putString("btn", "tamago");
        ReportUtils.reportEventWithBundle("click", bundle);
        AsyncReporter.getInstance().report("click", bundle);
    }

    public static void reportLogin() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_login");
        ReportUtils.reportEventWithBundle("other", bundle);
        AsyncReporter.getInstance().report("other", bundle);
    }

    public static void reportLoginSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_login_success");
        ReportUtils.reportEventWithBundle("success", bundle);
        AsyncReporter.getInstance().report("success", bundle);
    }

    /**
     * cause is stored as given, so a null cause becomes a null string value.
     */
    public static void reportLoginFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "tamago_login_fail");
        bundle.putString("cause", cause);
        ReportUtils.reportEventWithBundle("fail", bundle);
        AsyncReporter.getInstance().report("fail", bundle);
    }
}
