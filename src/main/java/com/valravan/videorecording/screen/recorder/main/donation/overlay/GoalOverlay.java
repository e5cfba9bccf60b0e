/*
 * Draws the goal view into a canvas and keeps it in step with GoalDataHelper. Goal type 0 is the
 * local model and type 1 the remote one. Each is shown only when its LiveSettingSecondary option
 * is enabled and cleared otherwise. Updates and drawing synchronize on the view, because updates
 * arrive on the helper's worker thread while draw runs on its caller's thread.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.donation.ui.view.LiveGoalViewGroup;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingSecondary;

public class GoalOverlay extends Overlay implements GoalDataHelper.GoalListener {
    private final LiveGoalViewGroup view;

    public GoalOverlay(Context context, LiveGoalViewGroup viewGroup) {
        view = viewGroup;
        // Clearing here hides a disabled goal before any data arrives.
        if (!LiveSettingSecondary.getInstance().isQuaternaryEnabled()) {
            view.clearGoal(0);
        }
        if (!LiveSettingSecondary.getInstance().isTertiaryEnabled()) {
            view.clearGoal(1);
        }
        GoalDataHelper.getInstance().addListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (view) {
            // Draw re-checks the settings on every frame, also clearing a slot when the matching
            // LiveSettingPrimary option is on, so a setting change takes effect without new data.
            if (!LiveSettingSecondary.getInstance().isQuaternaryEnabled() ||
                    LiveSettingPrimary.getInstance().isQuaternaryEnabled()) {
                view.clearGoal(0);
            }
            if (!LiveSettingSecondary.getInstance().isTertiaryEnabled() ||
                    LiveSettingPrimary.getInstance().isTertiaryEnabled()) {
                view.clearGoal(1);
            }
            view.invalidate();
            view.draw(canvas);
        }
    }

    @Override
    public void onGoalChanged(final GoalDataHelper.GoalData local, GoalDataHelper.GoalData remote) {
        synchronized (view) {
            if (local != null) {
                if (LiveSettingSecondary.getInstance().isQuaternaryEnabled()) {
                    view.updateGoal(local.type, local.target, local.current, local.progress);
                } else {
                    view.clearGoal(local.type);
                }
            }
            if (remote != null) {
                if (LiveSettingSecondary.getInstance().isTertiaryEnabled()) {
                    view.updateGoal(remote.type, remote.target, remote.current, remote.progress);
                } else {
                    view.clearGoal(remote.type);
                }
            }
            // UNSPECIFIED specs let the view take its natural size, which layout then places at
            // the origin.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Called outside the lock on every change, always reporting the overlay as visible.
        if (listener != null) {
            listener.onStateChanged(this, true);
        }
    }

    @Override
    public void release() {
        GoalDataHelper.getInstance().removeListener(this);
    }
}
