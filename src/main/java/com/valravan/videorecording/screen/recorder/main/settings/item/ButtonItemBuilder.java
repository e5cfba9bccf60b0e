/*
 * Builder for a settings row with a click listener and an optional dot flag. Its span is fixed at
 * 3, and the setters return this typed as ButtonItemBuilder for chaining.
 */
package com.valravan.videorecording.screen.recorder.main.settings.item;

import android.view.View;

public class ButtonItemBuilder extends SettingItemBuilder {
    public View.OnClickListener clickListener;
    public boolean showDot;

    ButtonItemBuilder(int type) {
        super(type, 3);
    }

    @Override
    public ButtonItemBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public ButtonItemBuilder setShowDot(boolean showDot) {
        this.showDot = showDot;
        return this;
    }

    public ButtonItemBuilder setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

}
