/*
 * Builds a LiveGoalRenderer that draws a MessageOverlay sized to the device's long display side
 * and a stored height, with its frame placed from the saved reward-info rectangle for the current
 * orientation. The renderer is event-driven (interval 0), so it redraws only when the orientation
 * flag combined with GoalStateFlag changes or when the overlay reports a visibility change.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import com.valravan.videorecording.screen.recorder.main.donation.overlay.CompositeFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.GoalStateFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.LandscapeFlag;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.MessageOverlay;
import com.valravan.videorecording.screen.recorder.main.donation.overlay.PortraitFlag;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;

public class FixedGoalRendererFactory {

    public static LiveGoalRenderer createRenderer(Context context, Point screenSize, boolean isLandscape) {

        // Long side over short side of the target frame; for example, 1920x1080 gives 1.778.
        float screenRatio = (float) Math.max(screenSize.x, screenSize.y) / Math.min(screenSize.x, screenSize.y);
        Point result = SystemUtils.getRealDisplaySize(context);
        int orientationSize = Math.max(result.x, result.y);
        int height = LiveToolsPrefs.getRivHeight(isLandscape);

        MessageOverlay messageOverlay = new MessageOverlay(context, orientationSize, height, isLandscape);
        // Any nonzero size divided by itself is 1, so the overlay spans the full frame width and
        // centerX below becomes 0.5.
        float flagWidth = (float) orientationSize / orientationSize;
        // With flagWidth at 1 this reduces to screenRatio * height / orientationSize; for example,
        // 1.778 * 200 / 1920 ≈ 0.185.
        float flagHeight = screenRatio * flagWidth / ((float) orientationSize / height);
        RectF rect;
        if (isLandscape) {
            rect = LiveToolsPrefs.getRewardInfoRect(true);
        } else {
            rect = LiveToolsPrefs.getRewardInfoPortraitRect(true);
        }

        float centerX = flagWidth / 2;
        float centerY;
        // A rectangle with all four sides at -1 centers the overlay vertically at 0.5. When right
        // and top are both set, the overlay's top sits at the frame's top edge. Otherwise it is
        // placed below rect.top.
        if ((rect.left == -1 && rect.top == -1 && rect.right == -1 && rect.bottom == -1)) {
            centerY = 0.5f;
        } else if (rect.right != -1 && rect.top != -1) {
            centerY = flagHeight / 2;
        } else {
            centerY = rect.top + flagHeight / 2;
        }

        LiveGoalRenderer liveGoalRenderer = new LiveGoalRenderer(centerX,
                centerY,
                orientationSize,
                height,
                flagWidth, flagHeight,
                new CompositeFlag(isLandscape ? LandscapeFlag.getInstance() : PortraitFlag.getInstance(), GoalStateFlag.getInstance()),
                messageOverlay,
                0);

        return liveGoalRenderer;
    }
}
