/*
 * Shows a list of settings rows in a RecyclerView, choosing each row's view holder from the item's
 * viewType and letting the holder bind the item itself.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.setting;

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

public class LiveSettingsAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<SettingItem> items;

    public LiveSettingsAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        // The list is kept, not copied, so changes to it appear only once the adapter is notified.
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // getItemCount reports 0 for a null list, so RecyclerView asks for no position then.
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public SettingViewHolder createHolder(ViewGroup parent,
                                           int viewType) {
        SettingViewHolder holder = null;
        // Types 1, 2 and 3 give button, progress and subtext rows; each layout is inflated without
        // attaching to parent, as RecyclerView adds the view itself.
        if (viewType == 1) {
            holder = new ButtonSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_item, parent, false));
        } else if (viewType == 2) {
            holder = new ProgressSettingViewHolder(inflater.inflate(R.layout.durec_live_ytb_setting_progress_item, parent, false));
        } else if (viewType == 3) {
            holder = new ShareVideoViewHolder(inflater.inflate(R.layout.durec_live_setting_with_subtext_item, parent, false));
        } else {
            // An item with any other viewType throws when its row is first created, and the
            // exception propagates out of RecyclerView's layout.
            throw new IllegalArgumentException("View type is unknown!");
        }
        return holder;
    }

    /**
     * The holder binds the whole item, so how a row shows its data is decided by its holder class.
     */
    public void bindHolder(SettingViewHolder holder, int position) {
        SettingItem item = items.get(position);
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns only SettingViewHolder subclasses.
        bindHolder((SettingViewHolder) holder, position);
    }
}
