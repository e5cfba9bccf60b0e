/*
 * Base builder holding a row type, a span and text, plus static factories for each kind of item.
 * The span is fixed by the chosen factory: 4 for a plain item, 1 for a switch, 2 for content and 3
 * for button items.
 */
package com.valravan.videorecording.screen.recorder.main.settings.item;

public class SettingItemBuilder {
    public final int type;
    public final int span;
    public String text;

    /**
     * Private, so plain items can only be created through newItem.
     */
    private SettingItemBuilder(int type) {
        this.type = type;
        this.span = 4;
    }

    protected SettingItemBuilder(int type, int span) {
        this.type = type;
        this.span = span;
    }

    public SettingItemBuilder setText(String text) {
        this.text = text;
        return this;
    }

    static public SettingItemBuilder newItem(int type) {
        return new SettingItemBuilder(type);
    }

    static public SwitchItemBuilder newSwitchItem(int type) {
        return new SwitchItemBuilder(type);
    }

    static public ContentItemBuilder newContentItem(int type) {
        return new ContentItemBuilder(type);
    }

    static public ButtonItemBuilder newButtonItem(int type) {
        return new ButtonItemBuilder(type);
    }

}
