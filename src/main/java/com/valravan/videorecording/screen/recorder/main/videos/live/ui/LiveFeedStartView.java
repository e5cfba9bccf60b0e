/*
 * Adds nothing to FrameLayout; its one constructor takes attributes, so it is built by inflating a
 * layout rather than in code.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The start-live button over the live videos page of the home screen; HomeActivity shows it only
 * while that page is selected and no live is running.
 */
public class LiveFeedStartView extends FrameLayout {

    public LiveFeedStartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
