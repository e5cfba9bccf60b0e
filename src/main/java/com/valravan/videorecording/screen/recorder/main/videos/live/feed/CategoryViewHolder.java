/*
 * Renders one category label in a horizontal list and, on tap, scrolls that label toward the
 * middle of the screen and tells a listener which position was chosen. The constructor captures
 * the parent RecyclerView, its layout manager and its adapter once; the click handler uses them to
 * find the tapped row, compute the scroll offset, refresh every row and animate the scroll.
 * setSelected is the binding step: it sets the label text and colours the text and the background
 * stroke by selection state.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.feed;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private TextView categoryName;
    /**
     * Written only by the click handler; nothing in this class reads it back except the listener
     * call.
     */
    private int selectedPosition;
    private OnCategorySelectedListener listener;

    public interface OnCategorySelectedListener {
        void onCategorySelected(int position);
    }

    public CategoryViewHolder(final View itemView, ViewGroup parent) {
        super(itemView);
        context = itemView.getContext();
        // When the parent is not a RecyclerView these stay null and the click handler returns at
        // once, so taps do nothing. The layout manager is cast to LinearLayoutManager, and adapter
        // and manager are whatever the parent held when this holder was created.
        if (parent instanceof RecyclerView) {
            recyclerView = (RecyclerView) parent;
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            adapter = recyclerView.getAdapter();
        }

        categoryName = (TextView) itemView.findViewById(R.id.category_name_item);
        categoryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView == null) {
                    return;
                }

                selectedPosition = layoutManager.getPosition(itemView);
                Logger.info("gatecamehory", "position = " + selectedPosition);
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int halfScreenWidth = SystemUtils.getRealScreenWidth(context)/2;
                // getChildAt indexes attached children, not adapter positions, so the position is
                // shifted by the first visible one: position 7 with first visible 5 gives child 2.
                int itemLeftDistance = recyclerView.getChildAt(selectedPosition - firstVisibleItemPosition).getLeft();
                int viewHalfWidth = v.getWidth()/2;
                Logger.info("gatecamehory", "halfScreenWidth= " + halfScreenWidth + ", itemLeftDistance = " + itemLeftDistance
                        + " , viewHalfWidth = " + viewHalfWidth);
                // Distance from the label's centre to the screen centre: left 800, half width 100,
                // half screen 540 gives 360, a scroll right; a label left of centre gives a
                // negative value and scrolls left.
                final int scrollDistance = itemLeftDistance + viewHalfWidth - halfScreenWidth;
                // Rebinding every row lets each row's setSelected repaint its selected or normal
                // look.
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onCategorySelected(selectedPosition);
                }
                // scroll the clicked item towards the middle of the screen
                ValueAnimator objectAnimator = ObjectAnimator.ofInt(0, scrollDistance).setDuration(300);
                objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // Holds the total already scrolled so each frame scrolls only the difference:
                    // animated values 0, 120, 360 give scrollBy 120 then 240, adding up to the
                    // full distance.
                    int lastValue = 0;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animatedValue = (int) animation.getAnimatedValue();
                        recyclerView.scrollBy(animatedValue - lastValue, 0);
                        lastValue = animatedValue;
                    }
                });
                objectAnimator.start();
            }
        });
    }

    public void setSelected(String keyword, boolean selected) {
        if (categoryName != null) {
            categoryName.setText(keyword);
            // The background must be a GradientDrawable or this cast throws; a null background
            // leaves the colours untouched though the text is still set.
            GradientDrawable drawable = (GradientDrawable)categoryName.getBackground();
            int strokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_video_feed_category_stroke_width);
            if (drawable != null) {
                if (selected) {
                    categoryName.setTextColor(context.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
                    drawable.setStroke(strokeWidth, context.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary));
                } else {
                    categoryName.setTextColor(context.getResources().getColor(R.color.durec_live_video_feed_category_normal_color));
                    drawable.setStroke(strokeWidth, context.getResources().getColor(R.color.durec_live_video_feed_category_normal_color));
                }
            }
        }
    }

    public void setOnCategorySelectedListener(OnCategorySelectedListener l) {
        this.listener = l;
    }
}
