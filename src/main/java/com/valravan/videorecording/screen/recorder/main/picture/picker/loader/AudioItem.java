/*
 * Audio entry for the media picker, extending MediaItem with a display name, a duration, an album
 * id and a selected flag. AudioLoader.createAudioItem builds each one through the copying
 * constructor, and MediaLoader.loadAlbumArt reads its album id to look up cover art. It travels
 * between components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * superclass fields first, then the four extra fields in exactly the same order.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

public class AudioItem extends MediaItem {

    /** 音频名称 */
    private String displayName;
    /** 音频时长 */
    private long duration;
    /** 专辑ID */
    private int albumId;
    /** 是否被选中 */
    private boolean selected;

    public AudioItem() {
    }

    /**
     * Copies six base fields from a plain MediaItem: id, name, timestamp, priority, media type and
     * date modified. Any other MediaItem field stays at its default in the new object.
     */
    public AudioItem(MediaItem item, String displayName, long duration, int albumId,
                     boolean selected) {
        setId(item.getId());
        setName(item.getName());
        setTimestamp(item.getTimestamp());
        setPriority(item.getPriority());
        setMediaType(item.getMediaType());
        setDateModified(item.getDateModified());

        setDisplayName(displayName);
        setDuration(duration);
        setAlbumId(albumId);
        setSelected(selected);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.displayName);
        dest.writeLong(this.duration);
        dest.writeInt(this.albumId);
        // The boolean goes out as one byte, 1 or 0, and the Parcel constructor turns any nonzero
        // byte back into true.
        dest.writeByte((byte) (this.selected ? 1 : 0));
    }

    /**
     * Reads in the order writeToParcel wrote: superclass state, then name, duration, album id and
     * selected. Reordering either side shifts every later value.
     */
    protected AudioItem(Parcel in) {
        super(in);
        this.displayName = in.readString();
        this.duration = in.readLong();
        this.albumId = in.readInt();
        this.selected = in.readByte() != 0;
    }

    /**
     * The Parcel framework uses this to rebuild items; newArray only sizes an empty array.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
