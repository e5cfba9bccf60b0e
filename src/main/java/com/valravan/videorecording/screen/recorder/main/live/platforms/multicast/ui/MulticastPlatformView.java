/*
 * Multicast version of the live category search view; each search callback only sends YouTube
 * report events tagged "multicase", and the keyword itself is not used.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.ui;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.platforms.LiveCategorySearchBase;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.analytics.YoutubeReport;

public class MulticastPlatformView extends LiveCategorySearchBase {
    public MulticastPlatformView(Context context) {
        super(context);
    }

    @Override
    public void onSearchKeyword(String k) {
        YoutubeReport.reportGameSearchClick("multicase");
    }

    @Override
    public void onSearchResultSelected() {
        YoutubeReport.reportSearchResultClick("multicase");
        YoutubeReport.reportGameSelectedSuccess("multicase");
    }

    @Override
    public void onCategorySelected() {
        YoutubeReport.reportHotResultClick("multicase");
        YoutubeReport.reportGameSelectedSuccess("multicase");
    }

    @Override
    public void onSingleCategoryFound() {
        YoutubeReport.reportNoResultShow("multicase");
    }
}
