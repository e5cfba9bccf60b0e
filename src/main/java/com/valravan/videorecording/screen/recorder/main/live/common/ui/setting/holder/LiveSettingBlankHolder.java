/*
 * Holder for a row with fixed content: bind ignores the item, so the inflated layout shows
 * unchanged at any position.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.setting.holder;

import android.view.View;

import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.OptionItem;

public class LiveSettingBlankHolder extends BaseLiveSettingHolder {

    public LiveSettingBlankHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(OptionItem optionItem) {
    }
}
