/*
 * Holds one video picked from the media store. It copies the shared fields of a MediaItem and adds
 * a name-derived path, a duration and a frame size. It round-trips through a Parcel by writing the
 * base fields first and then its own four.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

public class VideoItem extends MediaItem {

    private String path;
    private long duration;
    private int width;
    private int height;

    public VideoItem(MediaItem item, String path, long duration, int width, int height) {
        super();
        setId(item.getId());
        setName(item.getName());
        setTimestamp(item.getTimestamp());
        setPriority(item.getPriority());
        setMediaType(item.getMediaType());
        setDateModified(item.getDateModified());
        this.setWidth(width);
        this.setHeight(height);
        // VideoLoader passes the display name here, so path ends up as that name with the first
        // ".mp4" and everything after it cut off.
        this.setPath(stripMp4Extension(path));
        this.setDuration(duration);
    }

    protected VideoItem(Parcel in) {
        // super(in) must consume the base fields first; the four reads below follow the exact
        // order writeToParcel uses after its own super call.
        super(in);

        this.path = in.readString();
        this.duration = in.readLong();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    /**
     * Case-sensitive and cuts at the first match anywhere: "clip.mp4" gives "clip", "a.mp4.bak"
     * gives "a", and "clip.MP4" stays as is. A null name makes indexOf throw, which is caught, so
     * null comes back.
     */
    private String stripMp4Extension(String name) {
        try {
            int index = name.indexOf(".mp4");
            if (index != -1) {
                name = name.substring(0, index);
            }
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            // ignore
        }
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(this.path);
        dest.writeLong(this.duration);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {

        @Override
        public VideoItem createFromParcel(Parcel src) {
            return readVideoItem(src);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return newVideoItemArray(size);
        }

        public VideoItem readVideoItem(Parcel in) {
            return new VideoItem(in);
        }

        public VideoItem[] newVideoItemArray(int size) {
            return new VideoItem[size];
        }
    };
}
