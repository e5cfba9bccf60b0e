/*
 * Static helpers that record YouTube live-setting actions: choosing a pause image or cover, the
 * pause-image dialog's buttons, gift balance display, withdrawal, gift sync failure and
 * rush-gaming downloads. Each call fills a new Bundle with "page" and "btn" for screen actions or
 * "event" for outcomes, then passes it to reportEventWithBundle. Flags are sent as an int "state"
 * rather than a boolean. The gift, withdraw, sync-fail and download methods also forward the same
 * bundle to the AsyncReporter singleton.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.AsyncReporter;

import static com.valravan.videorecording.screen.recorder.report.ReportUtils.reportEventWithBundle;

public class YoutubeSettingReport {

    public static void reportPauseImageClick(String platform, boolean isDefault){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("platform", platform);
        bundle.putString("btn", "pause_image");
        // isDefault true is stored as 0 and false as 1, as an int, so anything reading the bundle
        // must use getInt with this inverted-looking mapping.
        bundle.putInt("state", isDefault ? 0: 1);
        reportEventWithBundle("click", bundle);
    }

    public static void reportCoverPauseSelectClick(String platform , boolean isDefault){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpick");
        bundle.putString("platform", platform);
        bundle.putString("btn", "live_pause_select");
        bundle.putInt("state", isDefault ? 0: 1);
        reportEventWithBundle("click", bundle);
    }

    /**
     * The outcome event keeps the same 0/1 state encoding as the two click events, so the three
     * can be joined on state.
     */
    public static void reportPauseImageSetSuccess(String platform, boolean isDefault ){
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_live_pause_image_set_success");
        bundle.putString("platform", platform);
        bundle.putInt("state", isDefault ? 0: 1);
        reportEventWithBundle("success", bundle);
    }

    /**
     * Change and reset share the dialog page and differ only in "btn".
     */
    public static void reportPauseImageChange(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pause_image_dialog");
        bundle.putString("platform", platform);
        bundle.putString("btn", "change");
        reportEventWithBundle("click", bundle);
    }

    public static void reportPauseImageReset(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pause_image_dialog");
        bundle.putString("platform", platform);
        bundle.putString("btn", "reset");
        reportEventWithBundle("click", bundle);
    }

    /**
     * This show event tags the element with "item" instead of "btn". The balance is stored as a
     * float under "value" and message is copied as given.
     */
    public static void reportGiftShow(String message, float balance){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("item", "gitf");
        bundle.putString("message", message);
        bundle.putFloat("value", balance);
        reportEventWithBundle("show", bundle);
        AsyncReporter.getInstance().report("show", bundle);
    }

    /**
     * The withdraw click is reported on the same setting page as the gift display and goes to both
     * reporters.
     */
    public static void reportWithdrawClick(){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", "withdraw");
        reportEventWithBundle("click", bundle);
        AsyncReporter.getInstance().report("click", bundle);
    }


    public static void reportGiftSyncFail(){
        Bundle bundle = new Bundle();
        bundle.putString("event", "rush_gaming_gift_value_sync_fail");
        reportEventWithBundle("fail", bundle);
        AsyncReporter.getInstance().report("fail", bundle);
    }

    /**
     * Uses the "other" action, since a download is neither a click nor an outcome on a page.
     * source is copied as given.
     */
    public static void reportDownloadRushGaming(String source){
        Bundle bundle = new Bundle();
        bundle.putString("event", "download_rush_gaming");
        bundle.putString("source", source);
        reportEventWithBundle("other", bundle);
        AsyncReporter.getInstance().report("other", bundle);
    }
}
