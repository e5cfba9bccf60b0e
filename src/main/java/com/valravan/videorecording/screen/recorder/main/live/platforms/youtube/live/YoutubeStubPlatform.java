/*
 * Reports only keyword searches, passing the typed keyword to LiveEventReporter; the other three
 * category search callbacks do nothing.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live;

import android.content.Context;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.LiveCategorySearchBase;

public class YoutubeStubPlatform extends LiveCategorySearchBase {

    public YoutubeStubPlatform(Context context) {
        super(context);
    }

    @Override
    public void onSearchKeyword(String keyword) {
        LiveEventReporter.reportVerificationGameSearch(keyword);
    }

    @Override
    public void onSearchResultSelected() {

    }

    @Override
    public void onCategorySelected() {

    }

    @Override
    public void onSingleCategoryFound() {

    }
}
