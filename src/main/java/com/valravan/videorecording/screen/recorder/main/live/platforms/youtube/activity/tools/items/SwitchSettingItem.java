/*
 * Row model of type 1 for a tool with an icon, title, optional switch, dot, arrow and summary
 * text, filled through setters that return this for chaining.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items;

import android.view.View;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;

public class SwitchSettingItem extends SettingItem {

    /**
     * showDot, showSwitch and the listener and interceptor fields have no setters and are assigned
     * directly.
     */
    public boolean showDot;
    /**
     * An enabled row leads to its own screen, which the row shows with its arrow.
     */
    public boolean showArrow;
    public boolean checked;
    public boolean showSwitch;
    public int iconResId;
    public String title;
    /**
     * Shown beside the title while the tool is not set up; null hides it.
     */
    public String summary;
    public View.OnClickListener clickListener;
    public DuSwitchButton.OnCheckedChangeListener checkedChangeListener;
    public DuSwitchButton.ClickInterceptor clickInterceptor;
    public ToolItemRefresher bindListener;

     /**
      * Package-private, so code outside this package gets instances from SettingItem.createItem.
      */
     SwitchSettingItem(int id) {
        super(id, 1);
    }

    public SwitchSettingItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SwitchSettingItem setIcon(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    /**
     * Stores the hint in the inherited subtitle field, separate from summary.
     */
    public SwitchSettingItem setHint(String hint) {
        this.subtitle = hint;
        return this;
    }

    public SwitchSettingItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public SwitchSettingItem setDisabledText(String summary) {
        this.summary = summary;
        return this;
    }

    /**
     * Only sets showArrow; the switch and click listener are left as they are.
     */
    public SwitchSettingItem setEnabled(boolean enabled) {
        this.showArrow = enabled;
        return this;
    }

    public SwitchSettingItem setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public SwitchSettingItem setOnRefreshListener(ToolItemRefresher refresher) {
        this.bindListener = refresher;
        return this;
    }

    /**
     * Runs each time the row is bound, before its views are filled.
     */
    public interface ToolItemRefresher {
        void onBind(SwitchSettingItem dui);
    }

}
