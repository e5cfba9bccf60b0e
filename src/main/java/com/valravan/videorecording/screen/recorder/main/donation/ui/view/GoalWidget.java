/*
 * Defines what each goal widget exposes: listener registration, expand state, goal and current
 * values, percentage, type and its root view, plus a callback carrying the collapsed state.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.view.View;

/**
 * The basic operation of the goal
 *
 */
public interface GoalWidget {

    void setStateListener(GoalWidget.GoalStateListener listener);

    void setExpanded(boolean isExpanded);

    void setGoalValue(String value);

    void setCurrentValue(String value);

    void setAchievementPercentage(int percentage);

    void setType(int type);

    View getView();

    interface GoalStateListener {
        void onStateChanged(boolean isCollapsed);
    }
}
