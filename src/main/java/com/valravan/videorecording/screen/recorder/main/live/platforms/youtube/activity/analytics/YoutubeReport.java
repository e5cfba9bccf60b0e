/*
 * Static helpers that record user actions on the YouTube live-creation screens. Each call builds a
 * fresh Bundle and passes it to reportEventWithBundle under an action name: "click", "show",
 * "success" or "fail". Click and show events identify the screen with "page", and usually the
 * control with "btn". Outcome events carry a single "event" key instead. Methods that take a
 * platform copy it unchanged into "platform". The two rush-gaming methods send the same bundle a
 * second time through the AsyncReporter singleton.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.AsyncReporter;

import static com.valravan.videorecording.screen.recorder.report.ReportUtils.reportEventWithBundle;

public class YoutubeReport {

    /**
     * The game-category button sits on the create page itself, not on the search dialog used by
     * the next four methods.
     */
    public static void reportGameCategoryClick(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create");
        bundle.putString("btn", "game_category");
        bundle.putString("platform", platform);
        reportEventWithBundle("click", bundle);
    }

    /**
     * The game-search, search-result and hot-result clicks share one page value and differ only in
     * the "btn" value.
     */
    public static void reportGameSearchClick(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "game_search");
        bundle.putString("platform", platform);
        reportEventWithBundle("click", bundle);
    }

    public static void reportSearchResultClick(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "search_result");
        bundle.putString("platform", platform);
        reportEventWithBundle("click", bundle);
    }
    public static void reportHotResultClick(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "hot_result");
        bundle.putString("platform", platform);
        reportEventWithBundle("click", bundle);
    }

    /**
     * The empty-search state is sent as a "show" action but is still tagged under "btn", so it
     * groups with the dialog's buttons when filtering by that key.
     */
    public static void reportNoResultShow(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_search_dialog");
        bundle.putString("btn", "no_result");
        bundle.putString("platform", platform);
        reportEventWithBundle("show", bundle);
    }

    /**
     * Outcome events drop page and btn, and the event name alone says what happened.
     */
    public static void reportGameSelectedSuccess(String platform){
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_selected_game_success");
        bundle.putString("platform", platform);
        reportEventWithBundle("success", bundle);
    }

    /**
     * The time-fix dialog events carry no platform, unlike the game-selection events above.
     */
    public static void reportFixTimeDialogShow(){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_fix_confusion_time_dialog");
        reportEventWithBundle("show", bundle);
    }

    public static void reportFixTimeClick(){
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_fix_confusion_time_dialog");
        bundle.putString("btn", "fix");
        reportEventWithBundle("click", bundle);
    }

    /**
     * Success and fail share the same event prefix and differ in the name's ending and in the
     * action passed.
     */
    public static void reportFixTimeSuccess(){
        Bundle bundle = new Bundle();
        bundle.putString("event", "after_youtube_fix_confusion_time_success_start_live_success");
        reportEventWithBundle("success", bundle);
    }

    public static void reportFixTimeFail(){
        Bundle bundle = new Bundle();
        bundle.putString("event", "after_youtube_fix_confusion_time_success_start_live_fail");
        reportEventWithBundle("fail", bundle);
    }

    public static void reportRushGamingShow(){
        Bundle bundle = new Bundle();
        bundle.putString("page", "sync_stream_to_rush_gaming");
        reportEventWithBundle("show", bundle);
        // The bundle built above goes to both reporters, so both receive identical fields.
        AsyncReporter.getInstance().report("show", bundle);
    }

    public static void reportRushGamingClick(){
        Bundle bundle = new Bundle();
        bundle.putString("page", "sync_stream_to_rush_gaming");
        reportEventWithBundle("click", bundle);
        AsyncReporter.getInstance().report("click", bundle);
    }
}
