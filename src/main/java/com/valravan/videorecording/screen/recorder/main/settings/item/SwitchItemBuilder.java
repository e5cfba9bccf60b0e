/*
 * Builder for a settings row with an optional switch, icon, subtitle and hint, plus locked, hidden
 * and click options, with its span fixed at 1. All fields are public, and the setters return this
 * as SwitchItemBuilder for chaining.
 */
package com.valravan.videorecording.screen.recorder.main.settings.item;

import android.view.View;

import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;

public class SwitchItemBuilder extends SettingItemBuilder {
    public View.OnClickListener clickListener;
    public DuSwitchButton.OnCheckedChangeListener switchListener;
    /**
     * Holds a ClickInterceptor stored exactly as given by setSwitchChangeListener, unlike
     * switchListener, which is wrapped.
     */
    public DuSwitchButton.ClickInterceptor switchChangeListener;
    public String subtitle;
    public String hint;
    public boolean switchOn;
    public boolean locked;
    public int iconRes;
    public boolean hidden;
    public boolean hasSwitch;

    SwitchItemBuilder(int type) {
        super(type, 1);
    }

    public SwitchItemBuilder setHasSwitch(boolean hasSwitch) {
        this.hasSwitch = hasSwitch;
        return this;
    }

    public SwitchItemBuilder setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
        return this;
    }

    public SwitchItemBuilder setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public SwitchItemBuilder setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    @Override
    public SwitchItemBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public SwitchItemBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public SwitchItemBuilder setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public SwitchItemBuilder setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public SwitchItemBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * Stores a wrapper rather than the given listener. The wrapper calls the listener when it is
     * not null and then copies isChecked into switchOn, so the builder's state follows toggles.
     * Inside the caller's own callback, switchOn still holds the previous value. Passing null
     * still installs the wrapper, which then only updates switchOn; if this setter is never
     * called, switchListener stays null.
     */
    public SwitchItemBuilder setSwitchListener(final DuSwitchButton.OnCheckedChangeListener listener) {
        this.switchListener = new DuSwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton button, boolean isChecked) {
                if (listener != null)
                    listener.onCheckedChanged(button, isChecked);
                switchOn = isChecked;
            }
        };
        return this;
    }

    public SwitchItemBuilder setSwitchChangeListener(DuSwitchButton.ClickInterceptor switchChangeListener) {
        this.switchChangeListener = switchChangeListener;
        return this;
    }

}
