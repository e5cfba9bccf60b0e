/*
 * Binds one settings card row from a ButtonItemBuilder, setting its text, an optional dot marker
 * and the row's click listener. title and itemView come from BaseSettingViewHolder.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.view.View;

import com.valravan.videorecording.screen.recorder.main.settings.item.ButtonItemBuilder;
import com.valravan.videorecording.screen.recorder.main.settings.item.SettingItemBuilder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SettingCardViewHolder extends BaseSettingViewHolder {
    private View dotView;

    public SettingCardViewHolder(View itemView) {
        super(itemView);
        dotView = itemView.findViewById(R.id.setting_card_dot);
    }

    @Override
    public void bind(SettingItemBuilder itemBuilder) {
        // Only ButtonItemBuilder instances can be bound here; any other builder type throws
        // ClassCastException.
        ButtonItemBuilder builder = (ButtonItemBuilder) itemBuilder;
        title.setText(builder.text);
        // INVISIBLE instead of GONE keeps the dot's space, so the row layout does not shift when
        // the dot is toggled.
        dotView.setVisibility(builder.showDot ? View.VISIBLE : View.INVISIBLE);
        itemView.setOnClickListener(builder.clickListener);
    }
}
