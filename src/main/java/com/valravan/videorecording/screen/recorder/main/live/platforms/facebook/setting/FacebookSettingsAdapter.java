/*
 * RecyclerView adapter that draws SettingItem rows, choosing a view holder from each item's
 * viewType. getItemViewType reads viewType, onCreateViewHolder turns it into a holder with its
 * layout, and onBindViewHolder hands the item at that position to the holder's bind. The list is
 * kept by reference, so changes to it only show after RecyclerView is notified.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.setting;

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

public class FacebookSettingsAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<SettingItem> items;

    public FacebookSettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Maps 1 to a button row, 2 to a progress row and 3 to a row with subtext. Any other viewType
     * throws IllegalArgumentException, so a new item kind needs its own case here.
     */
    public SettingViewHolder createItemHolder(ViewGroup parent, int viewType) {
        SettingViewHolder holder;
        switch (viewType) {
            case 1:
                // attachToRoot is false because RecyclerView attaches the row view itself.
                holder = new ButtonSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false));
                break;
            case 2:
                holder = new ProgressSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false));
                break;
            case 3:
                holder = new ShareVideoViewHolder(inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false));
                break;
            default:
                throw new IllegalArgumentException("View type is unknown!");
        }

        return holder;
    }

    public void bindItemHolder(SettingViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can exist before any data arrives.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only called for positions below getItemCount, so items is not null here.
        return items.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createItemHolder only returns SettingViewHolder subclasses.
        bindItemHolder((SettingViewHolder) viewHolder, position);
    }
}
