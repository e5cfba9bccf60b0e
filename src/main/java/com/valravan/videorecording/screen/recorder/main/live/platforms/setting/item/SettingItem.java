/*
 * Holds the display state for one row of the live settings list: a fixed id and view type, plus
 * title, icon, summary, click listener, button text and visibility flags. Each setter returns the
 * item itself so calls chain while a row is built, and the view holders read the values back
 * through the getters in bind.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.setting.item;

import android.view.View;

public class SettingItem {
    /**
     * The holders set this as the row view's id, so View.getId() on a click gives it back.
     */
    public final int itemId;
    /**
     * Set to 1 by the one-argument constructor; ProgressSettingItem passes 2 and ShareVideoItem
     * passes 3.
     */
    public final int viewType;

    public String title;
    private int iconRes;
    private String summary;
    private View.OnClickListener onClickListener;
    /**
     * By default a row shows its line and is clickable, and the dot, button and both dividers stay
     * hidden until a setter changes them.
     */
    private boolean showLine = true;
    private boolean dotVisible = false;
    private boolean clickable = true;
    private boolean showButton = false;
    private String buttonText;
    private boolean showDividerStart = false;
    private boolean showDividerEnd = false;


    public SettingItem(int itemId) {
        this.itemId = itemId;
        this.viewType = 1;
    }

    public SettingItem(int itemId, int viewType) {
        this.itemId = itemId;
        this.viewType = viewType;
    }

    public SettingItem setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public int getIconRes() {
        return iconRes;
    }

    public SettingItem setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public SettingItem setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public SettingItem setShowLine(boolean showLine) {
        this.showLine = showLine;
        return this;
    }

    public boolean isDotVisible() {
        return dotVisible;
    }

    public SettingItem setDotVisible(boolean dotVisible) {
        this.dotVisible = dotVisible;
        return this;
    }

    /**
     * Only ShareVideoViewHolder applies this flag to the row.
     */
    public boolean isClickable() {
        return clickable;
    }

    public SettingItem setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public SettingItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public SettingItem setShowButton(boolean show) {
        this.showButton = show;
        return this;
    }

    public boolean isShowButton() {
        return showButton;
    }

    /**
     * ButtonSettingViewHolder writes this text only when showButton is true.
     */
    public SettingItem setButtonText(String text) {
        this.buttonText = text;
        return this;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isShowDividerStart() {
        return showDividerStart;
    }


    public boolean isShowDividerEnd() {
        return showDividerEnd;
    }

    public SettingItem setShowDividerEnd(boolean show) {
        this.showDividerEnd = show;
        return this;
    }

}
