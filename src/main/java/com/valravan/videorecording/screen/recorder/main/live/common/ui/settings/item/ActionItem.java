/*
 * Option item of kind 2, created through OptionItem.newActionItem.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.ui.settings.item;

public class ActionItem extends OptionItem {

    ActionItem(int type) {
        // kind 2: action item
        super(type, 2);
    }
}
