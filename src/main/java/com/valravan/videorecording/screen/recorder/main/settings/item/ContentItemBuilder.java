/*
 * Builder for a settings row that carries a subtitle, an int value, an update-mark flag and a
 * click listener, with its span fixed at 2. Every setter returns this as ContentItemBuilder, and
 * the overridden setText keeps chains on the subclass type.
 */
package com.valravan.videorecording.screen.recorder.main.settings.item;

import android.view.View;

public class ContentItemBuilder extends SettingItemBuilder {
    public View.OnClickListener clickListener;
    public String subtitle;
    public int value;
    public boolean showUpdateMark;

    protected ContentItemBuilder(int type) {
        super(type, 2);
    }

    @Override
    public ContentItemBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public ContentItemBuilder setValue(int value) {
        this.value = value;
        return this;
    }

    public ContentItemBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ContentItemBuilder setShowUpdateMark(boolean showUpdateMark) {
        this.showUpdateMark = showUpdateMark;
        return this;
    }

    public ContentItemBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

}
