/*
 * Base row model for the live settings list: type is chosen by the caller, and kind separates
 * switch rows (1) from action rows (2), both fixed at construction.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item;

public class OptionItem {

    public final int type;

    public final int kind;

    protected OptionItem(int type, int kind) {
        this.type = type;
        this.kind = kind;
    }

    public static SwitchItem newSwitchItem(int type) {
        return new SwitchItem(type);
    }

    public static ActionItem newActionItem(int type) {
        return new ActionItem(type);
    }
}
