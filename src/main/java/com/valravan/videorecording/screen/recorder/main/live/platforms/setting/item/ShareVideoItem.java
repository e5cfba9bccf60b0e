/*
 * Marks a row as the share-video entry with viewType 3, adding progress and arrow flags, both
 * false by default, that ShareVideoViewHolder reads after casting.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item;

public class ShareVideoItem extends SettingItem {
    private boolean showProgress;
    private boolean showArrow;

    public ShareVideoItem(int itemId) {
        this(itemId, 3);
    }

    public ShareVideoItem(int itemId, int type) {
        super(itemId, 3);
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
