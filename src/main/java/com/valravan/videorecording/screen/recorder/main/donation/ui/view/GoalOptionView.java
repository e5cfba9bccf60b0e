/*
 * Previews one goal style as a selectable card: a LiveGoalViewGroup filled with sample values,
 * plus a select icon and a state label. Clicking an unselected card selects it and reports its
 * style to the listener. Clicking a selected card only shows a toast, so deselection happens only
 * through updateSelection from outside. setStyle must run before the card is shown, since it
 * builds the preview and stores the style that selection reports.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.ToastUtil;

public class GoalOptionView extends FrameLayout {

  private LiveGoalViewGroup goalGroupView;
  private ImageView selectIcon;
  private TextView checkStateText;
  private OnSelectedListener selectedListener;
  private int style;

  public GoalOptionView(Context context) {
    super(context);
    initViews();
  }

  private void initViews() {
    inflate(getContext(), com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_goal_option_view, this);
    // The inset is applied in pixels on the left and right only.
    int padding = getContext().getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_goal_preview_side_inset);
    setPadding(padding, 0, padding, 0);
    goalGroupView = (LiveGoalViewGroup) findViewById(
        com.screenshot.REC.screen.recorder.free.durecorder.R.id.goal_group_view);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A click never deselects a card; the toast carries the selection limit message instead.
        if (selectIcon.isSelected()) {
          ToastUtil.showLongToastRes(
              com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_goal_style_selected_count_limit);
        } else {
          // The icon is unselected in this branch, so this always selects it and the state test
          // below always passes.
          updateSelection(!selectIcon.isSelected());
          if (selectedListener != null && selectIcon.isSelected()) {
            selectedListener.onSelected(GoalOptionView.this, style);
          }
        }
      }
    });

    selectIcon = (ImageView) findViewById(com.screenshot.REC.screen.recorder.free.durecorder.R.id.preview_select_icon);
    checkStateText = (TextView) findViewById(
        com.screenshot.REC.screen.recorder.free.durecorder.R.id.preview_check_state_text);
  }

  public void setStyle(int style) {
    this.style = style;
    goalGroupView.setStyle(style);
    goalGroupView.setVisibility(VISIBLE);
    // bind fake data
    goalGroupView.updateGoal(0, "$100", "$30", 30);
    // The type 0 call above fills the group's secondary widget and this one its primary widget;
    // each percentage matches current over goal, 30 of 100 and 70 of 100.
    goalGroupView.updateGoal(1, "100", "70", 70);
  }

  /**
   * Compares against the style stored by setStyle, which is 0 before setStyle runs.
   */
  public boolean isCurrentStyle(int style) {
    return this.style == style;
  }

  public void updateSelection(boolean selected) {
    selectIcon.setSelected(selected);
    // Selection drives the icon state, the label text and its colour together.
    checkStateText.setText(selected ? com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_common_selected
        : com.screenshot.REC.screen.recorder.free.durecorder.R.string.durec_common_choose);
    checkStateText.setTextColor(
        selected ? getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary)
            : getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_white));
  }

  public void setOnSelectedListener(OnSelectedListener l) {
    selectedListener = l;
  }

  public interface OnSelectedListener {

    void onSelected(GoalOptionView view, int style);
  }
}
