/*
 * A ViewPager whose height is fixed at 16:9 of its first page's width after removing the side
 * insets on both sides. A negative page margin from resources makes neighbouring pages overlap the
 * edges of the current page.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class GoalPreviewViewPager extends ViewPager {

  private int sideInset;

  public GoalPreviewViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPager();
  }

  public GoalPreviewViewPager(Context context) {
    super(context);
    initPager();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With no pages the height is forced to exactly 0. The first page is measured with an
    // unspecified height, so only its width matters. Example: width 1080 and sideInset 60 give 960
    // * 9 / 16 = 540.
    int realHeight = 0;
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      child.measure(widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // 16:9 height of the first page without its side insets
      realHeight = (child.getMeasuredWidth() - 2 * sideInset) * 9 / 16;
    }
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY));
  }

  private void initPager() {
    // The margin resource is negated, so neighbouring pages are drawn overlapping the current
    // page's edges.
    setPageMargin(-getResources().getDimensionPixelSize(R.dimen.dugame_goal_preview_viewpaper_margin));
    sideInset = getContext().getResources().getDimensionPixelSize(com.screenshot.REC.screen.recorder.free.durecorder.R.dimen.durec_goal_preview_side_inset);
  }
}
