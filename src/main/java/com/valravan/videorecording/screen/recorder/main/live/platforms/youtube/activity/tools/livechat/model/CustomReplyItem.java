/*
 * Value object for one custom reply entry: id, enabled flag, send interval and text. It can be
 * copied with the copy constructor or copyFrom, and sent through a Parcel. equals compares all
 * four fields, comparing content with TextUtils.equals so null text matches null.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 自定义回复条目的具体数据
 */
public class CustomReplyItem implements Parcelable {
    // 条目id
    public long itemId;
    // 是否启用该条目
    public boolean enabled;
    // 发送该条消息的时间间隔
    public long intervalMillis;
    // 消息文本的内容
    public String content;

    public CustomReplyItem() {
    }

    /**
     * A null source leaves every field at its default: 0, false and null.
     */
    public CustomReplyItem(CustomReplyItem item) {
        if (item != null) {
            this.itemId = item.itemId;
            this.enabled = item.enabled;
            this.intervalMillis = item.intervalMillis;
            this.content = item.content;
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them: long, byte, long, string.
     * Changing one side without the other scrambles the values.
     */
    protected CustomReplyItem(Parcel in) {
        itemId = in.readLong();
        enabled = in.readByte() != 0;
        intervalMillis = in.readLong();
        content = in.readString();
    }

    public static final Creator<CustomReplyItem> CREATOR = new Creator<CustomReplyItem>() {
        @Override
        public CustomReplyItem createFromParcel(Parcel in) {
            return new CustomReplyItem(in);
        }

        @Override
        public CustomReplyItem[] newArray(int size) {
            return new CustomReplyItem[size];
        }
    };

    /**
     * A null item is ignored, so the current values stay unchanged.
     */
    public void copyFrom(CustomReplyItem item) {
        if (item == null) {
            return;
        }
        this.itemId = item.itemId;
        this.enabled = item.enabled;
        this.intervalMillis = item.intervalMillis;
        this.content = item.content;
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(itemId);
        // The boolean travels as a byte, 1 or 0, and the constructor above reads any nonzero byte
        // as true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeLong(intervalMillis);
        dest.writeString(content);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomReplyItem)) {
            return false;
        }
        CustomReplyItem other = (CustomReplyItem) obj;
        return this.itemId == other.itemId
                && this.intervalMillis == other.intervalMillis
                && this.enabled == other.enabled
                && TextUtils.equals(this.content, other.content);
    }

    @Override
    public String toString() {
        return "CustomReplyItem{" +
                "id=" + itemId +
                ", enable=" + enabled +
                ", interval=" + intervalMillis +
                ", content='" + content + '\'' +
                '}';
    }
}
