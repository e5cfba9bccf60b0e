/*
 * Sends a "show" analytics event for a live-feed item at most once per video id until reset is
 * called. The event goes both through ReportUtils, as a bundle of page, item, video, language,
 * game, live and channel fields, and through EventReporter.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.stats.EventReporter;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.HashMap;
import java.util.Map;

public class LiveReportHelper {

    /**
     * Used as a set of already-reported video ids, with every value true. It is created lazily and
     * set back to null by reset.
     */
    private static Map<String, Boolean> reportedVideoIds;

    public static void reportShow(LiveVideoInfo info) {
        if (info == null) {
            return;
        }

        if (reportedVideoIds == null) {
            reportedVideoIds = new HashMap<>();
        }

        String videoId = info.videoId;

        // A non-null entry means this id was already reported, so both reporting calls are
        // skipped.
        Object o = reportedVideoIds.get(videoId);
        if (o != null) {
            return;
        }

        // The language comes from a string resource, so it follows the app's active locale.
        String language = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);

        Bundle params = new Bundle();
        params.putString("page", "live_feed_page");
        params.putString("item", "liveitem");
        params.putString("videoid", info.videoId);
        params.putString("language", language);
        params.putLong("gameid", info.channelInfo.gameId);
        params.putInt("isliving", info.isLiving?1:0);
        params.putString("channelname", info.channelInfo.channelName);
        ReportUtils.reportEventWithBundle("show", params);
        // The id is marked only after the bundle report, and a repeat call for the same id returns
        // early.
        reportedVideoIds.put(videoId, true);

        EventReporter.showLiveFeedItem(info.videoId, language, info.channelInfo.gameId, info.isLiving, info.channelInfo.channelName);
    }

    /**
     * Forgets every reported id, so each item's next reportShow sends its event again.
     */
    public static void reset() {
        if (reportedVideoIds != null) {
            reportedVideoIds.clear();
            reportedVideoIds = null;
        }
    }
}
