package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items;

import android.view.View;

public class IconSettingItem extends SettingItem {
    public View.OnClickListener clickListener;
    public View.OnClickListener secondaryClickListener;
    public int iconRes;
    public boolean selected;
    public Callback callback;

    public IconSettingItem(int id) {
        super(id, 2);
    }

    public IconSettingItem setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public IconSettingItem setSecondaryClickListener(View.OnClickListener secondaryClickListener) {
        this.secondaryClickListener = secondaryClickListener;
        return this;
    }

    public IconSettingItem setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public interface Callback {
        void apply(IconSettingItem dui);
    }

}
