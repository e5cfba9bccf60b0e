/*
 * Renders a SwitchSettingItem as a settings row with a title, optional subtitle and summary, and
 * an icon, switch, arrow and dot. bind first calls the item's bindListener so it can refresh
 * fields, then applies every field. Visibility is reset on each call because RecyclerView reuses
 * the row for other items. With the switch shown, tapping anywhere on the row clicks it; otherwise
 * the item's own click listener, if any, handles taps.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items.SettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items.SwitchSettingItem;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SwitchSettingViewHolder extends SettingViewHolder {

    private TextView titleView;
    private TextView subtitleView;
    private TextView summaryView;
    private ImageView iconView;
    private DuSwitchButton switchButton;
    private ImageView arrowView;
    private View dotView;

    public SwitchSettingViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.setting_item_title);
        subtitleView = itemView.findViewById(R.id.setting_item_subtitle);
        summaryView = itemView.findViewById(R.id.setting_item_summary);
        iconView = itemView.findViewById(R.id.setting_item_icon);
        switchButton = itemView.findViewById(R.id.setting_item_switch);
        arrowView = itemView.findViewById(R.id.setting_item_right_arrow);
        dotView = itemView.findViewById(R.id.setting_item_dot);
    }

    @Override
    public void bind(SettingItem settingItem) {
        // Any other SettingItem subtype causes a ClassCastException here.
        final SwitchSettingItem switchItem = (SwitchSettingItem) settingItem;

        if (switchItem.bindListener != null) {
            switchItem.bindListener.onBind(switchItem);
        }

        titleView.setText(switchItem.title);

        // A null subtitle hides the view; an empty string still shows it, just blank.
        if (switchItem.subtitle == null) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(switchItem.subtitle);
        }

        if (switchItem.summary == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(switchItem.summary);
        }

        // iconView may be absent from some layouts; a non-positive id keeps the previous image.
        if (iconView != null && switchItem.iconResId > 0) {
            iconView.setImageResource(switchItem.iconResId);
        }

        if (switchItem.showSwitch) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(switchItem.checked);
            switchButton.setOnCheckedChangeListener(switchItem.checkedChangeListener);
            switchButton.setClickInterceptor(switchItem.clickInterceptor);
            // A row tap forwards to switchButton.performClick() first and then to the item's
            // clickListener, so both run for one tap.
            itemView.setOnClickListener(view -> {
                switchButton.performClick();
                if (switchItem.clickListener != null) {
                    switchItem.clickListener.onClick(view);
                }
            });
        } else {
            switchButton.setVisibility(View.GONE);
            if (switchItem.clickListener == null) {
                // With no listener the row is made non-clickable rather than given an empty
                // handler.
                itemView.setClickable(false);
            } else {
                itemView.setOnClickListener(switchItem.clickListener);
            }
        }

        // The arrow view is used without a null check, unlike the icon and dot views.
        if (switchItem.showArrow) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }

        if (dotView != null) {
            if (switchItem.showDot) {
                dotView.setVisibility(View.VISIBLE);
            } else {
                dotView.setVisibility(View.GONE);
            }
        }
    }
}
