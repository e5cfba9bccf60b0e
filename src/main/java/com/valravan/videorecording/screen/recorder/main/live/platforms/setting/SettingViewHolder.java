/*
 * A RecyclerView holder typed by the SettingItem kind it shows; each subclass finds its views and
 * implements bind to copy an item's state onto them.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item.SettingItem;

public abstract class SettingViewHolder<T extends SettingItem> extends RecyclerView.ViewHolder {
    public SettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item);
}
