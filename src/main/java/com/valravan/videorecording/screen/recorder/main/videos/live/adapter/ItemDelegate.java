/*
 * Contract for one view type in LiveFeedAdapter: createViewHolder inflates a holder, and bind
 * fills it with that item's data and position.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Used by {@link LiveFeedAdapter} to bind holders
 */
public interface ItemDelegate<H extends RecyclerView.ViewHolder, D> {

    public void bind(H vh, D data, int position);

    public H createViewHolder(LayoutInflater inflater, ViewGroup parent);
}
