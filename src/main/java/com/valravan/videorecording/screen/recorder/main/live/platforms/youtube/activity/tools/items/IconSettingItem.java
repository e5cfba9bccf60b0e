/*
 * Row model of type 2 that carries an icon, a dot flag and separate click listeners for the
 * broadcaster and viewers actions, plus a Callback run with the item itself. The setters return
 * this for chaining; showDot and bindListener have no setters and are assigned directly.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items;

import android.view.View;

public class IconSettingItem extends SettingItem {
    public View.OnClickListener broadcasterClickListener;
    public View.OnClickListener viewersClickListener;
    public int iconResId;
    public boolean showDot;
    public Callback bindListener;

    public IconSettingItem(int id) {
        super(id, 2);
    }

    public IconSettingItem setBroadcasterClickListener(View.OnClickListener clickListener) {
        this.broadcasterClickListener = clickListener;
        return this;
    }

    public IconSettingItem setViewersClickListener(View.OnClickListener secondaryClickListener) {
        this.viewersClickListener = secondaryClickListener;
        return this;
    }

    public IconSettingItem setIcon(int iconRes) {
        this.iconResId = iconRes;
        return this;
    }

    public interface Callback {
        void onBind(IconSettingItem dui);
    }

}
