/*
 * Holds a settings row's title view and fills it from an item builder's text; subclasses add their
 * own views and override bind.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.settings.item.SettingItemBuilder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Base view holder, only contains title
 */
public class BaseSettingViewHolder extends RecyclerView.ViewHolder {
    protected TextView title;

    public BaseSettingViewHolder(View itemView) {
        super(itemView);
        // Every row layout used with this holder must contain setting_item_title, and subclasses
        // share this lookup.
        title = (TextView) itemView.findViewById(R.id.setting_item_title);
    }

    public void bind(SettingItemBuilder b) {
        title.setText(b.text);
    }
}
