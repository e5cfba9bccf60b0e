/*
 * Shows one goal as a named horizontal progress bar with a "current/goal" label and an arrow that
 * folds the bar away. The largest fill width comes from the same dp constant that
 * LiveGoalViewGroup uses for this view's width, minus the arrow. setType picks the name, arrow and
 * fill drawable. The goal value is only stored until setCurrentValue rebuilds the label, and the
 * arrow's selected flag holds the collapsed state that a click reports to the listener.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.DensityUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GoalDefaultStyleView extends FrameLayout implements GoalWidget {

  private ImageView arrowView;
  private View extensibleRegion;
  private View percentageView;
  private int maxWidth;
  private GoalStateListener stateListener;
  private TextView valueText;
  private TextView nameText;
  private String goalValue;
  private String currentValue;

  public GoalDefaultStyleView(Context context) {
    this(context, null);
  }

  public GoalDefaultStyleView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GoalDefaultStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    inflate(getContext() ,R.layout.durec_live_goal_default_style_layout, this);
    findViewById(R.id.goal_default_style_arrow_container).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The arrow is selected while collapsed, so the listener receives the state to switch to.
        boolean selected = arrowView.isSelected();
        stateListener.onStateChanged(selected);
      }
    });
    arrowView = (ImageView) findViewById(R.id.goal_default_style_arrow);
    extensibleRegion = findViewById(R.id.goal_default_extensible_region);
    // Collapses the region toward its left edge rather than its centre.
    extensibleRegion.setPivotX(0);
    percentageView = findViewById(R.id.goal_default_percentage);
    int arrowWidth = getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_live_goal_arrow_width);
    maxWidth = GoalLayoutConstants.arrowOffsets[0];
    // Converts the constant from dp to pixels before subtracting the arrow width, which is already
    // in pixels.
    maxWidth = DensityUtil.dpToPx(getContext(), maxWidth) - arrowWidth;
    nameText = (TextView) findViewById(R.id.goal_default_name);
    valueText = (TextView) findViewById(R.id.goal_default_value);
  }

  @Override
  public void setStateListener(GoalStateListener listener) {
    stateListener = listener;
  }

  @Override
  public void setExpanded(boolean expanded) {
    arrowView.setSelected(!expanded);
    animateExtension(expanded);
  }

  private void animateExtension(boolean expanded) {
    extensibleRegion.animate().scaleX(expanded ? 1 : 0).setDuration(100).start();
  }

  @Override
  public void setGoalValue(String goalValue) {
    this.goalValue = goalValue;
  }

  @Override
  public void setCurrentValue(String currentValue) {
    this.currentValue = currentValue;
    // Reads the stored goal, so a goal set afterwards appears only on the next setCurrentValue
    // call.
    valueText.setText(String.format("%s/%s", this.currentValue, goalValue));
  }

  @Override
  public void setAchievementPercentage(int percentage) {
    // Linear in the percentage with no clamp: with maxWidth 300 px, 30 percent gives 90 px, and 0
    // gives a zero-width fill.
    int currentWidth = (int) (maxWidth * (percentage / 100.f));
    // Replaces the fill's layout params outright, which requires its parent to be a RelativeLayout
    // and drops any rules or margins the layout file gave it.
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(currentWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
    percentageView.setLayoutParams(params);
  }

  @Override
  public void setType(int type) {
    // Only 0 and 1 change the name, arrow and fill; other values keep the current ones.
    if (type == 1) {
      nameText.setText(getResources().getString(R.string.donate));
      arrowView.setImageResource(R.drawable.durec_live_goal_yellow_horizontal_arrow_selector);
      percentageView.setBackgroundResource(R.drawable.durec_live_goal_default_donation_progress_foreground);
    } else if (type == 0){
      nameText.setText(getResources().getString(R.string.durec_common_subscribe));
      arrowView.setImageResource(R.drawable.durec_live_goal_orange_horizontal_arrow_selector);
      percentageView.setBackgroundResource(R.drawable.durec_live_goal_default_subscription_progress_foreground);
    }
  }

  @Override
  public View getView() {
    return this;
  }
}
