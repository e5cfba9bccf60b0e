/*
 * Shows one goal as a circular gauge with an arrow that folds it away. Goal, current and
 * percentage values go straight to the inner GoalCircleView, and the expanded state is kept only
 * in the arrow's selected flag. A click on the arrow area reports that flag to the listener, which
 * is expected to call setExpanded back. setExpanded then flips the flag and animates the circle.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GoalCircleStyleView extends FrameLayout implements GoalWidget {

  private ImageView arrowView;
  private GoalCircleView circleView;
  private GoalStateListener stateListener;

  public GoalCircleStyleView(Context context) {
    this(context, null);
  }

  public GoalCircleStyleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GoalCircleStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    inflate(getContext() ,R.layout.durec_live_goal_circle_style_layout, this);
    findViewById(R.id.goal_circle_style_arrow_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The arrow is selected while the circle is collapsed, so this is true when a click should
        // expand and false when it should collapse.
        boolean selected = arrowView.isSelected();
        stateListener.onStateChanged(selected);
      }
    });
    arrowView = (ImageView) findViewById(R.id.goal_circle_style_arrow);
    circleView = (GoalCircleView) findViewById(R.id.goal_circle_view);
    // Pins the pivot to the top edge so the scaleY animation squashes the circle upward instead of
    // toward its centre.
    circleView.setPivotY(0);
  }

  @Override
  public void setStateListener(GoalStateListener listener) {
    stateListener = listener;
  }

  @Override
  public void setExpanded(boolean expanded) {
    arrowView.setSelected(!expanded);
    animateCircle(expanded);
  }

  private void animateCircle(boolean expanded) {
    // Scale 1 shows the circle at full height and 0 flattens it over 100 ms; the view keeps its
    // layout space either way.
    circleView.animate().scaleY(expanded ? 1 : 0).setDuration(100).start();
  }

  @Override
  public void setGoalValue(String goalValue) {
    circleView.setGoalValue(goalValue);
  }

  @Override
  public void setCurrentValue(String currentValue) {
    circleView.setCurrentValue(currentValue);
  }

  @Override
  public void setAchievementPercentage(int percentage) {
    circleView.setAchievementPercentage(percentage);
  }

  @Override
  public void setType(int type) {
    // Only 0 and 1 pick an arrow image; any other value keeps the current image, though the circle
    // still receives the type.
    if (type == 1) {
      arrowView.setImageResource(R.drawable.durec_live_goal_orange_vertical_arrow_selector);
    } else if (type == 0){
      arrowView.setImageResource(R.drawable.durec_live_goal_green_vertical_arrow_selector);
    }
    circleView.setType(type);
  }

  @Override
  public View getView() {
    return this;
  }
}
