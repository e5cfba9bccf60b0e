/*
 * Draws a fixed-size donation ranking view into a canvas. It listens to DonationRankManager, hands
 * each loaded list to the view and reports itself visible, while draw repaints under the same view
 * lock.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.main.donation.ui.view.DonationRankView;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;

import java.util.List;

public class RankOverlay extends Overlay {
    private final DonationRankManager.RankListener rankListener = new DonationRankManager.RankListener() {
        @Override
        public void onRankLoaded(List<LiveGoalInfo> data) {
            synchronized (view) {
                // Runs on whichever thread delivered the list, hence the lock shared with draw.
                view.setDonations(data, false);
            }
            if (listener != null) {
                listener.onStateChanged(RankOverlay.this, true);
            }
        }
    };
    private final DonationRankView view;

    public RankOverlay(Context context, int width, int height) {
        DonationRankManager.getInstance().addListener(rankListener);
        view = new DonationRankView(context);
        view.setTopDonationAreaVisible(LiveToolsPrefs.isTopMaxDonation());
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // EXACTLY specs and a matching layout give the view the overlay's full size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, width, height);
    }

    @Override
    public void release() {
        DonationRankManager.getInstance().removeListener(rankListener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (view) {
            view.invalidate();
            view.draw(canvas);
        }
    }
}
