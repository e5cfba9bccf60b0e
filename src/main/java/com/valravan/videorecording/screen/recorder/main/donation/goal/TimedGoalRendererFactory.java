/*
 * Builds a timer-driven LiveGoalRenderer for the rank overlay, sized from the panel width and
 * donation component height preferences and placed from the saved rank rectangle for the current
 * orientation. Unlike the other two factories, it passes a 50 ms interval, so whether to draw is
 * re-checked about 20 times a second.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import com.valravan.videorecording.screen.recorder.main.donation.overlay.CompositeFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.LandscapeFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.PortraitFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.RankOverlay;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class TimedGoalRendererFactory {

    public static LiveGoalRenderer createRenderer(Context context, Point screenSize, boolean isLandscape) {

        int width = LiveToolsPrefs.getPanelWidth(context);
        int height = LiveToolsPrefs.getDonationComponentHeight(context);
        // The division is done in float, so 500/120 gives 4.17 rather than a truncated 4.0,
        // which keeps the height computed below correct.
        float viewRatio = (float) width / height;
        float panelRatio = (float) Math.max(screenSize.x, screenSize.y) / Math.min(screenSize.x, screenSize.y);
        Point result = SystemUtils.getRealDisplaySize(context);
        int orientation = Math.max(result.x, result.y);
        float flagWidth = (float) width / orientation;
        // Equals panelRatio * height / orientation. For example, 500x120 on 1920x1080 gives
        // flagWidth 0.260 and 1.778 * 0.260 / 4.17 ≈ 0.111, the height as a fraction of the short
        // side.
        float goalRatio = panelRatio * (flagWidth) / viewRatio;
        RectF rankRect;
        if (isLandscape) {
            rankRect = LiveToolsPrefs.getRankLocationRect(true);
        } else {
            rankRect = LiveToolsPrefs.getRankPortraitRect(true);
        }

        float left = rankRect.left;
        float top = rankRect.top;

        // Converts the rectangle's top-left corner into the center the renderer expects.
        float centerX = left + flagWidth / 2;
        float centerY = top + goalRatio / 2;

        RankOverlay rankOverlay = new RankOverlay(context, width, height);
        LiveGoalRenderer liveGoalRenderer = new LiveGoalRenderer(centerX,
                centerY,
                width,
                height,
                flagWidth, goalRatio,
                new CompositeFlag(isLandscape ? LandscapeFlag.getInstance() : PortraitFlag.getInstance(), GoalFlag.getInstance()),
                rankOverlay,
                50);

        return liveGoalRenderer;
    }

}
