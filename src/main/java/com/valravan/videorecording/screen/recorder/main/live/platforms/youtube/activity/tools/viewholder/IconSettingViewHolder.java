/*
 * Binds an IconSettingItem to a list row holding an icon, an optional dot and two tappable areas
 * for the broadcaster and viewer positions. bind runs the item's bindListener first, so that
 * listener can update the item before its fields are applied to the views.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items.IconSettingItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items.SettingItem;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class IconSettingViewHolder extends SettingViewHolder {

    private ImageView icon;
    private View dotView;
    private View broadcasterView;
    private View viewersView;

    public IconSettingViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.setting_item_icon);
        broadcasterView = itemView.findViewById(R.id.screen_position_broadcaster);
        viewersView= itemView.findViewById(R.id.screen_position_viewers);
        dotView = itemView.findViewById(R.id.setting_item_dot);
    }

    @Override
    public void bind(final SettingItem settingItem) {
        // Throws ClassCastException if the adapter passes any other SettingItem type.
        final IconSettingItem iconItem = (IconSettingItem) settingItem;

        if (iconItem.bindListener != null) {
            iconItem.bindListener.onBind(iconItem);
        }

        // The lambdas read the item's listener at tap time, so a listener set after binding still
        // takes effect, and a null one makes the tap do nothing.
        broadcasterView.setOnClickListener((view) -> {
            if (iconItem.broadcasterClickListener != null) {
                iconItem.broadcasterClickListener.onClick(view);
            }
        });

        viewersView.setOnClickListener((view) -> {
            if (iconItem.viewersClickListener != null) {
                iconItem.viewersClickListener.onClick(view);
            }
        });

        // A zero id leaves whatever image the recycled view last showed.
        if (iconItem.iconResId != 0){
            icon.setImageResource(iconItem.iconResId);
        }

        if (dotView != null) {
            if (iconItem.showDot) {
                dotView.setVisibility(View.VISIBLE);
            } else {
                dotView.setVisibility(View.GONE);
            }
        }
    }
}
