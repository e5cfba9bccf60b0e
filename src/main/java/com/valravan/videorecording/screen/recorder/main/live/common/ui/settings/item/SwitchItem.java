/*
 * Mutable model of a switch-kind settings row, created with OptionItem.newSwitchItem. Its setters
 * return this so that a row can be configured in one chained expression. Fields without a setter
 * here are assigned directly, since every field is public and not final.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item;

import android.view.View;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;

public class SwitchItem extends OptionItem {

    /**
     * Zero until set, so a row without setIconRes carries no icon resource id.
     */
    public int iconRes;
    public String title;
    public String hint;
    public boolean showArrow;
    /**
     * The divider line shows by default, while the other booleans default to false.
     */
    public boolean showLine = true;
    /**
     * showSwitch, switchOn, showArrow, subtitle and the switch listeners have no setter here and
     * are written as plain fields.
     */
    public boolean showSwitch;
    public View.OnClickListener clickListener;
    public boolean switchOn;
    /**
     * Set through setLoading; a row starts out not loading.
     */
    public boolean loading;
    public DuSwitchButton.OnCheckedChangeListener switchListener;
    public DuSwitchButton.ClickInterceptor switchClickListener;
    public String subtitle;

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

    public SwitchItem setShowLine(boolean showLine) {
        this.showLine = showLine;
        return this;
    }

    public SwitchItem setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public SwitchItem setLoading(boolean loading) {
        this.loading = loading;
        return this;
    }
}
