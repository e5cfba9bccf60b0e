/*
 * Builds an event-driven LiveGoalRenderer for the goal view: a LiveGoalViewGroup is styled,
 * measured and laid out off-screen, then wrapped in a GoalOverlay. The view's pixel size sets the
 * bitmap size. Its size relative to the display, together with the saved goal rectangle for the
 * current orientation, sets where the overlay appears and how large it is. Redraws follow the
 * orientation flag combined with LiveStateFlag.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.donation.overlay.CompositeFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalOverlay;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.LandscapeFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.LiveStateFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.PortraitFlag;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class LiveGoalRendererFactory {

    public static LiveGoalRenderer createGoalRenderer(Context context, Point screenSize, boolean isLandscape) {
        LiveGoalViewGroup root = new LiveGoalViewGroup(context);
        root.setStyle(LiveSettings.getInstance().getLanguageVersion());
        // Mode 0 is MeasureSpec.UNSPECIFIED, which lets the view report its natural size; the
        // layout call that follows makes getWidth and getHeight return that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        int goalWidth = root.getWidth();
        int goalHeight = root.getHeight();
        Point result = SystemUtils.getRealDisplaySize(context);
        int orientation = Math.max(result.x, result.y);
        float screenRatio = (float) Math.max(screenSize.x, screenSize.y) / Math.min(screenSize.x, screenSize.y);
        // The view's width as a fraction of the long display side.
        float flagWidth = (float) goalWidth / orientation;
        // This simplifies to screenRatio * goalHeight / orientation. For example, a 400x100 view
        // on a 1920x1080 screen gives flagWidth 0.208 and 1.778 * 0.208 / 4 ≈ 0.093, the height as
        // a fraction of the short side.
        float goalRatio = screenRatio * flagWidth / ((float) goalWidth / goalHeight);
        RectF goalRect;
        if (isLandscape) {
            goalRect = LiveToolsPrefs.getGoalLandscapeRect(true);
        } else {
            goalRect = LiveToolsPrefs.getGoalPortraitRect(true);
        }
        Logger.info("goalDecoration landscape:", isLandscape + ",goal rect:" + goalRect);
        // The stored rectangle gives the top-left corner while the renderer takes a center, so
        // half the width and half the height are added.
        float goalX = goalRect.left + flagWidth / 2;
        float goalY = goalRect.top + goalRatio / 2;
        GoalOverlay goalOverlay = new GoalOverlay(context, root);
        LiveGoalRenderer liveGoalRenderer = new LiveGoalRenderer(goalX,
                goalY,
                goalWidth,
                goalHeight,
                flagWidth, goalRatio,
                new CompositeFlag(isLandscape ? LandscapeFlag.getInstance() : PortraitFlag.getInstance(), LiveStateFlag.getInstance()),
                goalOverlay,
                0);

        return liveGoalRenderer;
    }
}
