package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.items;

import android.view.View;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;

public class SwitchSettingItem extends SettingItem {

    public boolean visible;
    public boolean enabled;
    public boolean checked;
    public boolean switchEnabled;
    public int titleRes;
    public String title;
    public String summary;
    public View.OnClickListener clickListener;
    public DuSwitchButton.OnCheckedChangeListener checkedChangeListener;
    public DuSwitchButton.ClickInterceptor clickInterceptor;
    public ToolItemRefresher refresher;

     SwitchSettingItem(int id) {
        super(id, 1);
    }

    public SwitchSettingItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SwitchSettingItem setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public SwitchSettingItem setLabel(String label) {
        this.label = label;
        return this;
    }

    public SwitchSettingItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public SwitchSettingItem setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public SwitchSettingItem setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public SwitchSettingItem setRefresher(ToolItemRefresher refresher) {
        this.refresher = refresher;
        return this;
    }

    public interface ToolItemRefresher {
        void refresh(SwitchSettingItem dui);
    }

}
