/*
 * Binds a SwitchItem to a settings row with title, optional subtitle and summary, icon, switch,
 * right arrow, divider and loading spinner. The constructor looks up each view once, and bind sets
 * every visibility, text and listener on every call, so a recycled row keeps nothing from the item
 * it showed before.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.setting.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.OptionItem;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item.SwitchItem;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class LiveSettingItemHolder extends BaseLiveSettingHolder {
    private TextView titleView;
    private TextView subtitleView;
    private TextView summaryView;
    private ImageView iconView;
    private DuSwitchButton switchButton;
    private View lineView;
    private ProgressBar loadingView;
    private ImageView arrowView;

    public LiveSettingItemHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.live_setting_item_title);
        subtitleView = (TextView) itemView.findViewById(R.id.live_setting_item_subtitle);
        summaryView = (TextView) itemView.findViewById(R.id.live_setting_item_summary);
        iconView = (ImageView) itemView.findViewById(R.id.live_setting_item_icon);
        switchButton = (DuSwitchButton) itemView.findViewById(R.id.live_setting_item_switch);
        lineView = itemView.findViewById(R.id.live_setting_item_line);
        arrowView = (ImageView) itemView.findViewById(R.id.live_setting_item_right_arrow);
        loadingView = (ProgressBar) itemView.findViewById(R.id.live_setting_item_right_loading);
    }

    @Override
    public void bind(OptionItem optionItem) {
        // Casts without checking: any OptionItem other than a SwitchItem throws
        // ClassCastException, so only SwitchItem rows may use this holder.
        final SwitchItem item = (SwitchItem) optionItem;
        titleView.setText(item.title);
        // Only null hides the line; an empty string keeps it visible but blank.
        if (item.subtitle == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(item.subtitle);
        }

        if (item.hint == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(item.hint);
        }

        iconView.setImageResource(item.iconRes);
        // The icon image is set on every bind.
        if (item.showSwitch) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(item.switchOn);
            switchButton.setOnCheckedChangeListener(item.switchListener);
            switchButton.setClickInterceptor(item.switchClickListener);
            itemView.setOnClickListener(v -> {
                switchButton.performClick();
                if (item.clickListener != null) {
                    item.clickListener.onClick(v);
                }
            });
        } else {
            switchButton.setVisibility(View.GONE);
            // Without the switch the row takes clickListener directly; a null value leaves the row
            // with no click handler.
            itemView.setOnClickListener(item.clickListener);
        }

        if (item.showArrow) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }

        if (item.showLine) {
            lineView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the divider's space in the layout.
            lineView.setVisibility(View.INVISIBLE);
        }

        // While loading is set, a progress spinner shows and the row ignores clicks until a later
        // bind clears it.
        if (item.loading) {
            loadingView.setVisibility(View.VISIBLE);
            itemView.setClickable(false);
        } else {
            loadingView.setVisibility(View.GONE);
            itemView.setClickable(true);
        }

    }
}
