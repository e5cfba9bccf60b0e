/*
 * Shows a mixed list of typed items by routing each item's type to a registered ItemDelegate.
 * getItemViewType reads the type from the item, and onCreateViewHolder asks that type's delegate
 * for a holder. onBindViewHolder looks the delegate up again and hands it the item's data and
 * position.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class LiveFeedAdapter extends RecyclerView.Adapter {

    private List<TypedItem> items;
    /**
     * Static and filled once, so every adapter instance shares one type-to-delegate table. An item
     * type with no entry here has no delegate to create or bind it.
     */
    private static SparseArray<ItemDelegate> delegates = new SparseArray<ItemDelegate>();
    private LayoutInflater inflater;

    // add all pre-defined delegates here (1: live video, 3: banner)
    static {
        delegates.put(1, new FeedAdapterDelegate());
        delegates.put(3, new BannerAdapterDelegate());
    }

    public LiveFeedAdapter(Context context, List<TypedItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegates.get(viewType).createViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegates.get(getItemViewType(position)).bind(holder, items.get(position).getData(), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }
}
