/*
 * Logs a wifi-transfer action and reports it under the "wifi_transfer" key when the path starts
 * with "/report" and carries a "report" parameter, then returns null for every request.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.Map;

public class ReportActionHandler implements RequestPlugin {

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(Map<String, String> headers, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session,
                          String url) {
        if (url.startsWith("/report")) {
            String action = parms.get("report");
            // A "/report" request without the "report" parameter is ignored with no log entry and
            // no report.
            if (action != null) {
                Logger.info("ReportActionPlugin", "action:" + action);
                ReportUtils.reportKeyValue("wifi_transfer", action, null);
            }
        }
        return null;
    }

}
