/*
 * RecyclerView adapter that shows the setting rows. It picks a layout and holder class from each
 * row's viewType and lets the holder fill itself from the row. The list is stored by reference, so
 * changes made to it elsewhere need a notify call on this adapter before they appear.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.options;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.ButtonSettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.ProgressSettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.SettingViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.ShareVideoViewHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

    private List<SettingItem> items;
    private Context context;
    private LayoutInflater inflater;

    public SettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * The cast holds because createHolder declares SettingViewHolder as its return type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((SettingViewHolder) viewHolder, position);
    }

    /**
     * Maps viewType 1 to the button row layout, 2 to the progress layout and 3 to the layout with
     * sub-text. Any other value throws IllegalArgumentException, so every row must carry one of
     * these three types.
     */
    public SettingViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false);
                return new ButtonSettingViewHolder(view);
            case 2:
                view = inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false);
                return new ProgressSettingViewHolder(view);
            case 3:
                view = inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false);
                return new ShareVideoViewHolder(view);
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }
    }

    public void bindHolder(SettingViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never asks getItemViewType or bindHolder
        // for a position in it.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

}
