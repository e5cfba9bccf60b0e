/*
 * Shows a list of SettingItem rows in a RecyclerView and picks one of three row layouts from each
 * item's viewType field. RecyclerView passes the number from getItemViewType to
 * onCreateViewHolder, which builds the matching holder. onBindViewHolder then hands the item at
 * that position to the holder's bind. The list is kept by reference, so a caller that changes it
 * must notify the adapter itself.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.ButtonSettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.ProgressSettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.SettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.ShareVideoViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;

    private List<SettingItem> items;

    public SettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * viewType 1, 2 and 3 map to the button, progress and sub-text holders. Any other value throws
     * IllegalArgumentException, so every item's viewType must be one of these three.
     */
    public SettingViewHolder createItemHolder(ViewGroup parent, int viewType) {
        SettingViewHolder viewHolder = null;
        switch (viewType) {
            case 1: // plain setting item
                viewHolder = new ButtonSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false));
                break;
            case 2: // item with progress
                viewHolder = new ProgressSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false));
                break;
            case 3: // item with sub text
                viewHolder = new ShareVideoViewHolder(inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false));
                break;
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }
        return viewHolder;
    }

    public void bindItemHolder(SettingViewHolder holder, int position) {
        holder.bind(items.get(position));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return createItemHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createItemHolder only ever returns SettingViewHolder subclasses.
        SettingViewHolder holder = ((SettingViewHolder) viewHolder);
        bindItemHolder(holder, i);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never asks for a view type or a bind in
        // that case.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }
}
