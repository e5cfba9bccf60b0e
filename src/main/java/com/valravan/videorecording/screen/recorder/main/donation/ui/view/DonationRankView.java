/*
 * Shows a top-donation header above a DonationInfinityLoopView ticker. setDonations scans a list
 * for the largest valid amount and hands the whole list to the ticker. The header changes only
 * when a strictly larger amount arrives, and refreshTopDonation re-measures and re-lays out the
 * view at its current size so the new texts show at once.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.utils.ThreadUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class DonationRankView extends LinearLayout {
  public DonationRankView(Context context) {
    this(context, null);
  }

  public DonationRankView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DonationRankView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private DonationInfinityLoopView infinityLoop;
  private ImageView moneyIcon;
  private View topDonationArea;

  private void initViews() {
    // Inflates the layout into this view. The ids looked up below must exist in it, because the
    // fields are used later without null checks.
    LayoutInflater.from(getContext()).inflate(R.layout.view_donation_rank, this);
    infinityLoop = (DonationInfinityLoopView) findViewById(R.id.info_loop);
    nameText = (TextView) findViewById(R.id.name_text);
    moneyText = (TextView) findViewById(R.id.money_text);
    moneyIcon = (ImageView) findViewById(R.id.money_icon);
    topDonationArea = findViewById(R.id.top_donation_area);
    setOrientation(VERTICAL);
  }

  public void setTopDonationAreaVisible(boolean visible) {
    // INVISIBLE rather than GONE, so the header keeps its space and the ticker does not shift.
    topDonationArea.setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  private TextView nameText;
  private TextView moneyText;

  public void setDonations(List<LiveGoalInfo> donations) {
    setDonations(donations, true);
  }

  public void setDonations(final List<LiveGoalInfo> donations, boolean async) {
    // A null or empty list returns before anything is scheduled, and the ticker's queues are left
    // unchanged.
    if (donations == null || donations.size() <= 0) {
      return;
    }

    // Picks the entry with the largest amount among those that pass the same filter as the ticker;
    // on a tie the earliest entry wins. Example: amounts 5, 12, 12 give the first 12. The ticker
    // still receives the unfiltered list and filters it itself.
    Runnable task = () -> {
      LiveGoalInfo top = null;
      for (LiveGoalInfo info : donations) {
        if (info == null || info.getType() == 1 || !info.isValid()) {
          continue;
        }

        if (top == null) {
          top = info;
        }
        if (top.getAmount() < info.getAmount()) {
          top = info;
        }
      }
      updateTopDonation(top);
      infinityLoop.addDonations(donations);
    };

    // The async path hands the task to ThreadUtils.post, and the other path runs it immediately on
    // the calling thread.
    if (async) {
      ThreadUtils.post(task);
    } else {
      task.run();
    }
  }

  private LiveGoalInfo topDonation;

  /**
   * Replaces the stored top only if the new amount is strictly greater. Example: stored 12 and new
   * 12 leaves the header as it is; stored 12 and new 15 refreshes it.
   */
  private void updateTopDonation(LiveGoalInfo topDonation) {
    if (topDonation == null) {
      return;
    }

    if (this.topDonation == null) {
      this.topDonation = topDonation;
      refreshTopDonation();
    } else if (this.topDonation.getAmount() < topDonation.getAmount()) {
      this.topDonation = topDonation;
      refreshTopDonation();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  public void setScrolling(boolean scrolling) {
    infinityLoop.setScrolling(scrolling);
  }

  private void refreshTopDonation() {
    if (topDonation != null) {
      moneyIcon.setVisibility(VISIBLE);
      moneyText.setText("$" + topDonation.getFormattedAmount());
      nameText.setText(topDonation.getName());
      // Measures and lays out again at the current width and height, so the changed texts are
      // placed right away instead of waiting for a layout pass.
      int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
      int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
      measure(widthSpec, heightSpec);
      layout(0, 0, getWidth(), getHeight());
    }
  }
}
