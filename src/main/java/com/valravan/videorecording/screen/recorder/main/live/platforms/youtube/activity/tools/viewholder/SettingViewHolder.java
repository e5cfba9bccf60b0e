package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items.SettingItem;

/**
 * Base RecyclerView row holder for the tool settings list; each subclass casts the SettingItem
 * given to bind to its own item type and fills its views.
 */
public abstract class SettingViewHolder extends RecyclerView.ViewHolder {

    public SettingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(SettingItem settingItem);
}
