/*
 * Records the viewer count at set points in a broadcast's run, using windows of 5 to 15 minutes,
 * 15 to 35, then 20-minute steps from 35 on. Each call with the elapsed time appends at most one
 * entry per window reached, filling skipped windows with the current count, and keeps the text and
 * total in static fields.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller.MultiLiveStatusController;
import com.valravan.videorecording.screen.recorder.utils.Logger;

public class ViewerCountLogger {
    private static String viewCountLog = "";
    private static int totalViews = 0;
    private static int pollLevel = 0;
    private static int lastLevel = 0;

    public static void onViewerDuration(long duration) {
        Logger.info("ytlvc", "duration:" + duration + " " + pollLevel);
        long left, right;
        // Level 0 is [5, 15) minutes and level 1 is [15, 35); from 2 on it is [35 + 20*(level-2),
        // 35 + 20*(level-1)), so level 3 is [55, 75).
        if (pollLevel < 2) {
            left = (long) ((Math.pow(2, pollLevel + 1) - 1) * 5 * 60 * 1000);
            right = (long) ((Math.pow(2, pollLevel + 2) - 1) * 5 * 60 * 1000);
        } else {
            left = (35 + 20 * (pollLevel - 2)) * 60 * 1000L;
            right = (35 + 20 * (pollLevel - 1)) * 60 * 1000L;
        }
        Logger.info("ytlvc", "[" + left + "," + right + ")");
        if (duration >= left && duration < right) {
            appendViewCount();
            pollLevel++;
        } else if (duration < left) {
            Logger.info("ytlvc", "ignore");
        } else {
            // A duration past the window moves up one level and retries, so 60 minutes at level 1
            // climbs to level 3 before logging.
            pollLevel++;
            onViewerDuration(duration);
        }
    }

    private static void appendViewCount() {
        IntervalPoller poller = LiveManager.getDataProvider();
        if (poller == null) {
            return;
        }
        int count = 0;
        if (poller instanceof YoutubeViewerPoller) {
            count = ((YoutubeViewerPoller) poller).getNotifiedCount();
        } else if (poller instanceof MultiLiveStatusController) {
            count = ((MultiLiveStatusController) poller).getYoutubeViewCount();
        }
        // Repeats the count once per level passed over since the last entry; with lastLevel 0 and
        // pollLevel 3 the loop adds two entries before the one below.
        if (lastLevel < pollLevel) {
            for (int i = 0; i < pollLevel - lastLevel - 1; i++) {
                viewCountLog += "_" + count;
                totalViews += count;
            }
        }
        viewCountLog += "_" + count;
        totalViews += count;
        lastLevel = pollLevel;
    }
}
