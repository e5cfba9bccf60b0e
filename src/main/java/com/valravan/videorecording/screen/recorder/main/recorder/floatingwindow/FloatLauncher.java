/*
 * Measures on a background thread how long the record service takes to reach state 1 after the
 * call, then reports that time under the given name.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordService;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.ThreadUtils;

public class FloatLauncher {
    public static void scheduleStopTimeReport(final String name) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms, at most 8 times, so the wait is capped at 4000 ms. State 1
                // on the third poll reports name_stoped with 1500; never reaching it reports the
                // plain name with 4000. An interrupt only cuts one sleep short.
                int count = 0;
                String result = name;
                while (count < 8) {
                    count++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                    //making sure we got stop status
                    boolean stoped = RecordService.getInstance(DuRecorderApplication.getAppContext()).getState() == 1;
                    if (stoped) {
                        result += "_stoped";
                        break;
                    }
                }

                reportStopTime(count * 500, result);
            }
        });
    }

    private static void reportStopTime(int elapsedTime, String name) {
        // The value reads like rec_stoped_duration=1500 for name rec_stoped and 1500 ms.
        ReportUtils.reportKeyValue("record_details", "record_stop_time",
                name + "_duration=" + elapsedTime);
    }
}
