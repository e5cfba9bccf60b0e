/*
 * Reports taps on notification buttons. Each event is logged under the record_details key with its
 * event name and the source noti. The local videos and tools taps also send a second event tagged
 * notification through EventReporter, while start and stop send only the first.
 */
package com.valravan.videorecording.screen.recorder.main.foreground;

import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

public class NotificationStats {

    public static void reportNotificationEvent(String eventId) {
        ReportUtils.reportKeyValue("record_details", eventId, "noti");
    }

    public static void reportRecordStartClick() {
        reportNotificationEvent("record_start");
    }

    public static void reportRecordStopClick() {
        reportNotificationEvent("record_stop");
    }

    public static void reportLocalVideosClick() {
        reportNotificationEvent("local_videos");
        EventReporter.clickEnterHome("notification");
    }

    public static void reportRecordToolsClick() {
        reportNotificationEvent("record_tools");
        EventReporter.clickRecordTools("notification");
    }
}
