/*
 * Adds progress-bar and arrow flags, both false by default, to SettingItem and fixes viewType at
 * 2; ProgressSettingViewHolder reads the flags when binding.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item;

public class ProgressSettingItem extends SettingItem {
    private boolean showProgress;
    private boolean showArrow;

    public ProgressSettingItem(int itemId) {
        super(itemId, 2);
    }

    /**
     * Returns SettingItem, so chaining on to setShowArrow afterwards needs a cast back.
     */
    public SettingItem setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public SettingItem setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
        return this;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

}
