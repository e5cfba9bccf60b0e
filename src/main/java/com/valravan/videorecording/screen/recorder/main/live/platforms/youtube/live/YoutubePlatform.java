/*
 * Maps the category search callbacks from LiveCategorySearchBase to YoutubeReport events, each
 * tagged "youtube".
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.platforms.LiveCategorySearchBase;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeReport;

public class YoutubePlatform extends LiveCategorySearchBase {

    public YoutubePlatform(Context context) {
        super(context);
    }

    @Override
    public void onSearchKeyword(String keyword) {
        YoutubeReport.reportGameSearchClick("youtube");
    }

    /**
     * Picking a search result and picking a listed category both also report a successful game
     * selection.
     */
    @Override
    public void onSearchResultSelected() {
        YoutubeReport.reportSearchResultClick("youtube");
        YoutubeReport.reportGameSelectedSuccess("youtube");
    }

    @Override
    public void onCategorySelected() {
        YoutubeReport.reportHotResultClick("youtube");
        YoutubeReport.reportGameSelectedSuccess("youtube");
    }

    /**
     * Reports reportNoResultShow when the base class signals a single category.
     */
    @Override
    public void onSingleCategoryFound() {
        YoutubeReport.reportNoResultShow("youtube");
    }
}
