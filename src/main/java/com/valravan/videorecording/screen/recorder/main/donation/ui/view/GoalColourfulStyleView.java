/*
 * Shows one goal as a horizontal progress bar with an icon, a "current/goal" label and an arrow
 * that folds the bar away. initViews derives the bar's width limits from a layout constant, the
 * arrow width and a fixed padding, and setAchievementPercentage resizes the fill within them. The
 * goal value is only stored and the label is rebuilt when the current value arrives, so
 * setGoalValue must come before setCurrentValue for a new goal to show. The arrow's selected flag
 * holds the collapsed state that a click reports to the listener.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GoalColourfulStyleView extends FrameLayout implements GoalWidget {

  private ImageView arrowView;
  private View extensibleRegion;
  private View percentageView;
  /**
   * Widest fill in pixels below 100 percent; at 100 percent or more the fill switches to
   * MATCH_PARENT instead.
   */
  private int maxWidth;
  private GoalStateListener stateListener;
  private ImageView iconView;
  private TextView valueText;
  private String goalValue;
  private String currentValue;
  /**
   * Smallest fill width in pixels, so the fill stays visible at 0 percent.
   */
  private int padding;

  public GoalColourfulStyleView(Context context) {
    this(context, null);
  }

  public GoalColourfulStyleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GoalColourfulStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    inflate(getContext() ,R.layout.durec_live_goal_colourful_style_layout, this);
    findViewById(R.id.goal_colourful_style_arrow_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // True while collapsed, since setExpanded selects the arrow when not expanded, so the
        // listener gets the state to switch to.
        boolean selected = arrowView.isSelected();
        stateListener.onStateChanged(selected);
      }
    });
    arrowView = (ImageView) findViewById(R.id.goal_colourful_style_arrow);
    extensibleRegion = findViewById(R.id.goal_colourful_extensible_region);
    // Anchors scaling at the left edge so the region collapses toward the left rather than its
    // centre.
    extensibleRegion.setPivotX(0);
    percentageView = findViewById(R.id.goal_colourful_percentage);
    int width = GoalLayoutConstants.nameOffsets[0];
    width = DensityUtil.dpToPx(getContext(), width);
    int arrowWidth = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_goal_arrow_width);
    padding = DensityUtil.dpToPx(getContext(), 16.5f);
    // Full widget width in pixels, the same constant LiveGoalViewGroup uses to size this view,
    // minus the arrow and the padding.
    maxWidth = width - arrowWidth - padding;

    iconView = (ImageView) findViewById(R.id.goal_colourful_icon);
    valueText = (TextView) findViewById(R.id.goal_colourful_value);
  }

  @Override
  public void setStateListener(GoalStateListener listener) {
    stateListener = listener;
  }

  @Override
  public void setExpanded(boolean expanded) {
    arrowView.setSelected(!expanded);
    animateRegion(expanded);
  }

  private void animateRegion(boolean expanded) {
    extensibleRegion.animate().scaleX(expanded ? 1 : 0).setDuration(100).start();
  }

  @Override
  public void setGoalValue(String goalValue) {
    this.goalValue = goalValue;
  }

  @Override
  public void setCurrentValue(String currentValue) {
    this.currentValue = currentValue;
    valueText.setText(String.format("%s/%s", this.currentValue, goalValue));
  }

  @Override
  public void setAchievementPercentage(int percentage) {
    // Spreads the percentage over the span above the padding: with maxWidth 200 px, padding 20 px
    // and 50 percent, (200 - 20) * 0.5 = 90, plus 20 gives 110 px.
    int currentWidth = (int) ((maxWidth - padding) * (percentage / 100.f));
    currentWidth += padding;
    ViewGroup.LayoutParams params = percentageView.getLayoutParams();
    // The cast requires the fill's parent in the inflated layout to be a FrameLayout.
    FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) params;
    frameLayoutParams.width = percentage >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT: currentWidth;
    percentageView.setLayoutParams(frameLayoutParams);
  }

  @Override
  public void setType(int type) {
    // Values other than 0 and 1 leave the icon, fill background and arrow unchanged.
    if (type == 1) {
      iconView.setImageResource(R.drawable.durec_live_goal_colourful_yellow_icon);
      percentageView.setBackgroundResource(R.drawable.durec_live_goal_colourful_donation_progress_foreground);
      arrowView.setImageResource(R.drawable.durec_live_goal_yellow_horizontal_arrow_selector);
    } else if (type == 0){
      iconView.setImageResource(R.drawable.durec_live_goal_colourful_blue_icon);
      percentageView.setBackgroundResource(R.drawable.durec_live_goal_colourful_subscription_progress_foreground);
      arrowView.setImageResource(R.drawable.durec_live_goal_blue_arrow_selector);
    }
  }

  @Override
  public View getView() {
    return this;
  }
}
