/*
 * Feeds the multicast live-settings list to a RecyclerView. The constructor has the builder fill
 * items, which fixes display order, and itemsById, which finds an item by its id. Each update
 * method finds its item by id, looks up its current position in items, and notifies that position.
 * Removals delete from both structures, so later lookups with the same id return null and those
 * methods stop early.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.OptionItem;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.SwitchItem;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.setting.holder.BaseLiveSettingHolder;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.setting.holder.LiveSettingBlankHolder;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.setting.holder.LiveSettingItemHolder;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.adapter.LogoutSettingItem.PlatformAccount;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class MulticastSettingsAdapter extends RecyclerView.Adapter<BaseLiveSettingHolder> {

    /**
     * Keyed by each item's type in MulticastSettingsBuilder.buildItems; must stay in step with
     * items.
     */
    private SparseArray<OptionItem> itemsById = new SparseArray<>();
    private List<OptionItem> items = new ArrayList<>();

    private LayoutInflater inflater;

    private MulticastSettingsBuilder builder;

    public MulticastSettingsAdapter(Context context, MulticastSettingsBuilder settingsBuilder, MulticastSettingsBuilder.OnItemActionListener actionListener) {
        inflater = LayoutInflater.from(context);

        builder = settingsBuilder;

        builder.buildItems(items, itemsById, actionListener);
    }

    @Override
    public BaseLiveSettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the item's kind; 1001 matches the value LogoutSettingItem passes to its
        // superclass, and a kind with no branch throws.
        if (viewType == 1) {
            // regular setting item
            View root = inflater.inflate(R.layout.durec_live_setting_item_layout, parent, false);
            return new LiveSettingItemHolder(root);

        } else if (viewType == 2) {
            // divider
            View root = inflater.inflate(R.layout.durec_live_setting_divider_layout, parent, false);
            return new LiveSettingBlankHolder(root);

        } else if (viewType == 1001) {
            // logout item
            View root = inflater.inflate(R.layout.durec_multicast_live_setting_item_logout_layout, parent, false);
            // The second argument is the layout each account row inside the logout row is inflated
            // from.
            return new LogoutItemViewHolder(root, R.layout.durec_multicast_live_setting_item_logout_platform_layout);

        }

        throw new IllegalArgumentException("Unknown type: " + viewType);
    }

    @Override
    public int getItemViewType(int position) {
        OptionItem data = items.get(position);

        return data.kind;
    }

    @Override
    public void onBindViewHolder(BaseLiveSettingHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSummary(int type, String statusMsg) {
        // The id must map to a SwitchItem, as the cast requires; the position is looked up again
        // because earlier removals shift positions.
        SwitchItem optionsData = (SwitchItem) itemsById.get(type);
        optionsData.hint = statusMsg;
        notifyItemChanged(items.indexOf(optionsData));
    }

    public void removeLogoutPlatform(PlatformAccount platformAccount) {
        int type = R.id.multicast_live_setting_logout;
        LogoutSettingItem item = (LogoutSettingItem) itemsById.get(type);
        if (item == null) return;

        // Removes the account from the shared LogoutSettingItem first, so the holder shows one row
        // fewer when rebound.
        item.removePlatform(platformAccount);

        int pos = items.indexOf(item);
        if (pos < 0) return; // not exist.

        // When the last account goes, the whole logout row is removed rather than left empty,
        // matching the builder, which adds it only when it has accounts.
        if (item.platforms.isEmpty()) {
            items.remove(item);
            itemsById.remove(type);
            notifyItemRemoved(pos);
        } else {
            notifyItemChanged(pos);
        }
    }

    public void setToggle(int type, boolean checked) {
        SwitchItem optionsData = (SwitchItem) itemsById.get(type);
        optionsData.setLoading(checked);
        notifyItemChanged(items.indexOf(optionsData));
    }

    public void removeItem(int type) {
        SwitchItem item = (SwitchItem) itemsById.get(type);
        if (item == null) {
            return;
        }
        // The position is read before removing, because notifyItemRemoved needs the old index.
        int pos = items.indexOf(item);
        if (pos < 0) {
            // not exist.
            return;
        }
        items.remove(item);
        itemsById.remove(type);
        notifyItemRemoved(pos);
    }
}
