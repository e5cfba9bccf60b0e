/*
 * Reports recording events as analytics events built from a Bundle or a key and value. Failures
 * carry an event name plus a cause or message string.
 */
package com.valravan.videorecording.screen.recorder.main.recorder;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.AsyncReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class RecordReporter {
    /**
     * The same bundle goes to both ReportUtils and AsyncReporter under the "other" category.
     */
    public static void reportStartFailure(String cause) {
        Bundle params = new Bundle();
        params.putString("event", "start_record_fail");
        params.putString("cause", cause);
        ReportUtils.reportEventWithBundle("other", params);
        AsyncReporter.getInstance().report("other", params);
    }

    public static void reportRecordError(Exception e) {
        ReportUtils.logError("onRecordError", e);
        Bundle params = new Bundle();
        params.putString("event", "record_fail");
        // A null exception message falls back to the class name, so the "message" entry is never
        // null.
        params.putString("message", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        Throwable cause = e.getCause();
        if (cause != null) {
            // The "cause" entry is added only when there is a cause, using the same
            // message-or-class-name fallback.
            params.putString("cause", cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage());
        }
        ReportUtils.reportEventWithBundle("fail", params);
    }

    public static void reportShakeStop() {
        ReportUtils.reportKeyValue("record_details", "record_stop", "shake");
    }

    public static void reportShakeProblemShown() {
        ReportUtils.reportKeyValue("record_details", "shake_problem_show", null);
    }
}
