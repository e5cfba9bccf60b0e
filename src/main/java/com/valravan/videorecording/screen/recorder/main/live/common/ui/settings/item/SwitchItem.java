package com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item;

import android.view.View;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;

/**
 * Settings row with a switch. The fluent setters return this so calls can be chained.
 */
public class SwitchItem extends OptionItem {

    public int iconRes;
    public String title;
    public String hint;
    public boolean showDivider;
    /**
     * Rows are visible by default, while the other booleans default to false.
     */
    public boolean visible = true;
    public boolean showIcon;
    public View.OnClickListener clickListener;
    public boolean checkable;
    public boolean checked;
    public DuSwitchButton.OnCheckedChangeListener switchListener;
    public DuSwitchButton.ClickInterceptor switchClickListener;
    public String subtitle;

    /**
     * Package-private. Build it through OptionItem.newSwitchItem.
     */
    SwitchItem(int type) {
        // kind 1: switch item
        super(type, 1);
    }

    public SwitchItem setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public SwitchItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public SwitchItem setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public SwitchItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public SwitchItem setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public SwitchItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }
}
