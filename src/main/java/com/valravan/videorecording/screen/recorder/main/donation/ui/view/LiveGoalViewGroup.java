/*
 * Holds two goal widgets of one visual style, the primary one above or left of the secondary, and
 * routes goal updates and expand or collapse between them. setStyle creates both widgets, sizes
 * them from the matching layout constant table, sets the orientation and wires a shared state
 * listener. It must run before updateGoal, clearGoal or any click, since those use the widgets it
 * creates. A click on either widget's arrow expands or collapses both and is passed on to the
 * outside listener if one is set.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;

public class LiveGoalViewGroup extends LinearLayout {

  /**
   * Created with type 1, yet it receives the updateGoal data for type 0.
   */
  private GoalWidget secondaryView;
  /**
   * Created with type 0, yet it receives the updateGoal data for type 1.
   */
  private GoalWidget primaryView;
  private GoalWidget.GoalStateListener stateChangeListener;

  public LiveGoalViewGroup(Context context) {
    this(context, null);
  }

  public LiveGoalViewGroup(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LiveGoalViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setStyle(int style) {
    // Styles 1 to 4 choose text, circle, colourful and degree widgets; any other value falls back
    // to the default bar style.
    if (style == 1) {
      int[] offsets = GoalLayoutConstants.extensibleOffsets;
      // Heights and gaps are stored in dp and converted to pixels for the device; width here is
      // left to the widget's content.
      int height = DensityUtil.dpToPx(getContext(), offsets[4]);
      primaryView = new GoalTextLayout(getContext());
      primaryView.setType(0);
      LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
      addView(primaryView.getView(), params);
      secondaryView = new GoalTextLayout(getContext());
      secondaryView.setType(1);
      params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
      params.topMargin = DensityUtil.dpToPx(getContext(), offsets[2]);
      addView(secondaryView.getView(), params);

      setOrientation(VERTICAL);
    } else if (style == 2) {
      int[] offsets = GoalLayoutConstants.textOffsets;
      // Circle widgets sit side by side, so the gap between them is a left margin rather than a
      // top margin.
      int width = DensityUtil.dpToPx(getContext(), offsets[3]);
      int height = DensityUtil.dpToPx(getContext(), offsets[1]);
      primaryView = new GoalCircleStyleView(getContext());
      primaryView.setType(0);
      LayoutParams params = new LayoutParams(width, height);
      addView(primaryView.getView(), params);

      secondaryView = new GoalCircleStyleView(getContext());
      secondaryView.setType(1);
      params = new LayoutParams(width, height);
      params.leftMargin = DensityUtil.dpToPx(getContext(), offsets[2]);
      addView(secondaryView.getView(), params);
      setOrientation(HORIZONTAL);
    } else if (style == 3) {
      int[] offsets = GoalLayoutConstants.nameOffsets;
      int width = DensityUtil.dpToPx(getContext(), offsets[0]);
      int height = DensityUtil.dpToPx(getContext(), offsets[4]);
      primaryView = new GoalColourfulStyleView(getContext());
      primaryView.setType(0);
      LayoutParams params = new LayoutParams(width, height);
      addView(primaryView.getView(), params);
      secondaryView = new GoalColourfulStyleView(getContext());
      secondaryView.setType(1);
      params = new LayoutParams(width, height);
      params.topMargin = DensityUtil.dpToPx(getContext(), offsets[2]);
      addView(secondaryView.getView(), params);
      setOrientation(VERTICAL);
    } else if (style == 4) {
      int[] offsets = GoalLayoutConstants.degreeOffsets;
      int height = DensityUtil.dpToPx(getContext(), offsets[5]);
      primaryView = new GoalDegreeLayout(getContext());
      primaryView.setType(0);
      // The cast holds because primaryView was just built as a GoalDegreeLayout, and its size is
      // set before it is added.
      GoalDegreeLayout degreeLayout = (GoalDegreeLayout) primaryView;
      degreeLayout.setViewSize(DensityUtil.dpToPx(getContext(), offsets[3]),
          DensityUtil.dpToPx(getContext(), offsets[4]));
      LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
      addView(primaryView.getView(), params);
      secondaryView = new GoalDegreeLayout(getContext());
      secondaryView.setType(1);
      degreeLayout = (GoalDegreeLayout) secondaryView;
      degreeLayout.setViewSize(DensityUtil.dpToPx(getContext(), offsets[3]),
          DensityUtil.dpToPx(getContext(), offsets[4]));
      params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
      params.topMargin = DensityUtil.dpToPx(getContext(), offsets[2]);
      addView(secondaryView.getView(), params);
      setOrientation(VERTICAL);
    } else {
      // arrowOffsets[0] also sets GoalDefaultStyleView's fill limit, so the widget width and that
      // limit stay in step.
      int[] offsets = GoalLayoutConstants.arrowOffsets;
      int width = DensityUtil.dpToPx(getContext(), offsets[0]);
      int height = DensityUtil.dpToPx(getContext(), offsets[4]);
      primaryView = new GoalDefaultStyleView(getContext());
      primaryView.setType(0);
      LayoutParams params = new LayoutParams(width, height);
      addView(primaryView.getView(), params);
      secondaryView = new GoalDefaultStyleView(getContext());
      secondaryView.setType(1);
      params = new LayoutParams(width, height);
      params.topMargin = DensityUtil.dpToPx(getContext(), offsets[2]);
      addView(secondaryView.getView(), params);

      setOrientation(VERTICAL);
    }

    // Runs after both widgets exist, since the shared listener calls into both.
    bindStateListeners();
  }

  private void bindStateListeners() {
    // One listener serves both widgets, so expanding or collapsing either keeps the pair in the
    // same state.
    GoalWidget.GoalStateListener stateListener = expanded -> {
      primaryView.setExpanded(expanded);
      secondaryView.setExpanded(expanded);
      if (stateChangeListener != null) {
        // Forwarded after both widgets have started their animations.
        stateChangeListener.onStateChanged(expanded);
      }
    };
    primaryView.setStateListener(stateListener);
    secondaryView.setStateListener(stateListener);
  }

  public void setStateChangeListener(GoalWidget.GoalStateListener listener) {
    stateChangeListener = listener;
  }

  public void clearGoal(int type) {
    // A null goal hides the widget; INVISIBLE keeps its space, so the other widget does not move.
    updateGoal(type, null, null, 0);
  }

  public void updateGoal(int type, String goalValue, String currentValue, int achievedPercentage) {
    // Types other than 0 and 1 are ignored.
    if (type == 0) {
      // With no goal the widget is hidden and its earlier values are left as they were.
      if (goalValue == null) {
        secondaryView.getView().setVisibility(INVISIBLE);
      } else {
        secondaryView.getView().setVisibility(VISIBLE);
        // The goal value is set before the current value because the bar styles build their label
        // only when the current value arrives.
        secondaryView.setAchievementPercentage(achievedPercentage);
        secondaryView.setGoalValue(goalValue);
        secondaryView.setCurrentValue(currentValue);
      }
    } else if (type == 1) {
      if (goalValue == null) {
        primaryView.getView().setVisibility(INVISIBLE);
      } else {
        primaryView.getView().setVisibility(VISIBLE);
        primaryView.setAchievementPercentage(achievedPercentage);
        primaryView.setGoalValue(goalValue);
        primaryView.setCurrentValue(currentValue);
      }
    }
  }
}
