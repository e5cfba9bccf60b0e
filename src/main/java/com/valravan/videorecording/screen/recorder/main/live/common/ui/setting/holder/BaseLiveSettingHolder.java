/*
 * Abstract RecyclerView holder for live setting rows; each subclass redraws its views from the
 * OptionItem given to bind whenever the row is reused.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.setting.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.OptionItem;

public abstract class BaseLiveSettingHolder extends RecyclerView.ViewHolder {

    public BaseLiveSettingHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(OptionItem item);
}
