/*
 * Holds the metadata of one video file and carries it across Android components as a Parcelable.
 * writeToParcel and the Parcel constructor mirror each other field for field, and CREATOR is the
 * entry point the platform uses to rebuild an instance through that constructor. Only some fields
 * have accessors here; VideoDatabase stores the path, date, duration and the two flags.
 */
package com.valravan.videorecording.screen.recorder.main.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地视频
 */
public class LocalVideo implements Parcelable {
    private String title;
    private String localPath;
    private String coverPath;
    private long size;
    private long date;
    private long durationMs;
    private String simpleTitle;

    private String gamePkg;
    private String description;
    private String gameName;

    private String from;
    private String videoWidth;
    private String videoHeight;
    private String type;
    private boolean hasWatermark;
    private boolean isRepaired;

    /**
     * Sets the duration to -1 and the dimension and type strings to empty, so those three strings
     * are not null on a freshly created object. Every other field keeps Java's default.
     */
    public LocalVideo() {
        durationMs = -1;
        videoWidth = "";
        videoHeight = "";
        type = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including height before width.
     * Adding, removing or reordering a field in one method without the other shifts every later
     * value. The two flags arrive as ints, and only 1 counts as true.
     */
    public LocalVideo(Parcel in) {
        title = in.readString();
        localPath = in.readString();
        coverPath = in.readString();
        size = in.readLong();
        date = in.readLong();
        durationMs = in.readLong();
        simpleTitle = in.readString();
        gamePkg = in.readString();
        description = in.readString();
        gameName = in.readString();
        from = in.readString();
        type = in.readString();
        videoHeight = in.readString();
        videoWidth = in.readString();
        hasWatermark = in.readInt() == 1;
        isRepaired = in.readInt() == 1;
    }

    /**
     * Required by the Parcelable contract: the platform calls createFromParcel to unmarshal one
     * object and newArray to allocate typed arrays.
     */
    public static final Parcelable.Creator<LocalVideo> CREATOR = new Parcelable.Creator<LocalVideo>() {
        @Override
        public LocalVideo createFromParcel(Parcel in) {
            return new LocalVideo(in);
        }

        @Override
        public LocalVideo[] newArray(int size) {
            return new LocalVideo[size];
        }
    };

    @Override
    public int describeContents() {
        return 23523566;
    }

    /**
     * Writes fields in the fixed order the Parcel constructor reads them back. The flag argument
     * is ignored, and each boolean is written as the int 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(title);
        dest.writeString(localPath);
        dest.writeString(coverPath);
        dest.writeLong(size);
        dest.writeLong(date);
        dest.writeLong(durationMs);
        dest.writeString(simpleTitle);
        dest.writeString(gamePkg);
        dest.writeString(description);
        dest.writeString(gameName);
        dest.writeString(from);
        dest.writeString(type);
        dest.writeString(videoHeight);
        dest.writeString(videoWidth);
        dest.writeInt(hasWatermark ? 1 : 0);
        dest.writeInt(isRepaired ? 1 : 0);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }


    public String getSimpleTitle() {
        return simpleTitle;
    }

    public void setSimpleTitle(String simpleTitle) {
        this.simpleTitle = simpleTitle;
    }

    public boolean hasWatermark() {
        return hasWatermark;
    }

    public void setWatermark(boolean hasWatermark) {
        this.hasWatermark = hasWatermark;
    }

    public boolean isRepaired() {
        return isRepaired;
    }

    public void setRepaired(boolean repaired) {
        isRepaired = repaired;
    }

    @Override
    public String toString() {
        // Includes every field, even those without accessors. The booleans are quoted like the
        // strings.
        final StringBuilder sb = new StringBuilder("LocalVideo{");
        sb.append("title='").append(title).append('\'');
        sb.append(", localPath='").append(localPath).append('\'');
        sb.append(", coverPath='").append(coverPath).append('\'');
        sb.append(", size=").append(size);
        sb.append(", date=").append(date);
        sb.append(", durationMs=").append(durationMs);
        sb.append(", simpleTitle='").append(simpleTitle).append('\'');
        sb.append(", gamePkg='").append(gamePkg).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", gameName='").append(gameName).append('\'');
        sb.append(", from='").append(from).append('\'');
        sb.append(", videoWidth='").append(videoWidth).append('\'');
        sb.append(", videoHeight='").append(videoHeight).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", hasWatermark='").append(hasWatermark).append('\'');
        sb.append(", isRepaired='").append(isRepaired).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
