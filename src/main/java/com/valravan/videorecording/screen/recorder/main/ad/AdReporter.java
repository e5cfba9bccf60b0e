/*
 * Sends ad analytics events through ReportUtils, logging each one first. Request and fill go out
 * under the "other" category with an "event" key. Show and click go out under "show" and "click"
 * with a "page" key, and clicks add a "btn" key. The plain methods use the result-dialog DAP page;
 * the Inner methods use the result-dialog inner-ad page.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class AdReporter {

    public static void reportRequest() {
        Logger.info("AdReport", "reportADRequest");
        Bundle bundle = new Bundle();
        // Request and fill share the "other" category and are told apart only by the event value.
        bundle.putString("event", "result_dialog_dap_ad_request");
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    public static void reportFill() {
        Logger.info("AdReport", "reportADFill");
        Bundle bundle = new Bundle();
        bundle.putString("event", "result_dialog_dap_ad_fill");
        ReportUtils.reportEventWithBundle("other", bundle);
    }

    public static void reportShow() {
        Logger.info("AdReport", "reportADShow");
        Bundle bundle = new Bundle();
        bundle.putString("page", "result_dialog_dap_ad");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportClick() {
        Logger.info("AdReport", "reportADClick");
        Bundle bundle = new Bundle();
        bundle.putString("page", "result_dialog_dap_ad");
        // Clicks differ from shows by category plus the extra button name.
        bundle.putString("btn", "ad");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

    public static void reportInnerShow() {
        Logger.info("AdReport", "reportInnerADShow");
        Bundle bundle = new Bundle();
        bundle.putString("page", "result_dialog_inner_ad");
        ReportUtils.reportEventWithBundle("show", bundle);
    }

    public static void reportInnerClick() {
        Logger.info("AdReport", "reportInnerADClick");
        Bundle bundle = new Bundle();
        bundle.putString("page", "result_dialog_inner_ad");
        bundle.putString("btn", "inner_ad");
        ReportUtils.reportEventWithBundle("click", bundle);
    }

}
