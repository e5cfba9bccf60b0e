/*
 * Binds a PrimaryTarget into a row with a name, a rotating arrow and a progress bar. bindData
 * reapplies the arrow drawable, rotates it to match the group's expanded state and keeps the
 * target for clicks. Clicking a collapsed row swaps the arrow for the progress bar and reports to
 * the listener, while clicking an expanded row toggles it directly. toggle and resetState both end
 * the progress display and show the arrow again.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter.target;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.ui.adapter.ExpandableItemBinder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class PrimaryTargetViewHolder extends ExpandableItemBinder  {
    private TextView nameView;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private OnTargetClickListener listener;
    private PrimaryTarget primaryTarget;
    private int targetId;

    @Override
    public int getLayoutRes() {
        return R.layout.durec_live_target_primary_item_layout;
    }

    @Override
    public void initView(View itemView) {
        // Clicks do nothing until a listener is set; a collapsed row is not expanded here, the
        // click only reports to the listener.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (!getGroup().isExpanded()) {
                        // Show progress while the listener loads the sub targets
                        PrimaryTargetViewHolder.this.arrowView.setVisibility(View.INVISIBLE);
                        PrimaryTargetViewHolder.this.progressBar.setVisibility(View.VISIBLE);
                        listener.onTargetClick(v, primaryTarget.name, getPosition(), PrimaryTargetViewHolder.this);
                    } else {
                        toggle();
                    }
                }
            }
        });
        nameView = itemView.findViewById(R.id.item_name);
        arrowView = itemView.findViewById(R.id.item_arrow);
        progressBar = itemView.findViewById(R.id.item_progress_bar);
    }

    @Override
    public void toggle() {
        // Restores the arrow before super.toggle, so a row left showing progress by a click
        // returns to its normal look.
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        super.toggle();
    }

    /**
     * Ends the progress display without changing the expanded state, then reapplies the arrow
     * drawable.
     */
    public void resetState() {
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        onInitialized();
    }

    @Override
    public void setExpanded(boolean isExpanded) {
        // Each call animates over 300 ms from the opposite angle, so binding an already expanded
        // row rotates its arrow from 0 to 180 degrees again instead of jumping there.
        ObjectAnimator animator;
        if (isExpanded) {
             animator = ObjectAnimator.ofFloat(arrowView, View.ROTATION, 0f, 180f);
        } else {
            animator = ObjectAnimator.ofFloat(arrowView, View.ROTATION, 180f, 0f);
        }
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void onInitialized() {
        // Clearing with resource 0 first makes the selector drawable be applied afresh even when
        // the same id is already set.
        arrowView.setImageResource(0);
        arrowView.setImageResource(R.drawable.durec_fb_live_primary_target_arrow_down_selector);
    }

    @Override
    public void bindData(Object data, int position) {
        super.bindData(data, position);
        onInitialized();
        setExpanded(getGroup().isExpanded());
        primaryTarget = (PrimaryTarget) data;
        nameView.setText(primaryTarget.name);
        targetId = primaryTarget.id;
    }

    public int getTargetId(){
        return targetId;
    }

    public int getSubTargetCount(){
        return primaryTarget.subTargets != null ? primaryTarget.subTargets.size() : 0;
    }

    public void setListener(OnTargetClickListener listener) {
        this.listener = listener;
    }

    public interface OnTargetClickListener {
        void onTargetClick(View targetView, String name, int position, PrimaryTargetViewHolder holder);
    }
}
