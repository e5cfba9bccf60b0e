/*
 * Image entry for the media picker that adds pixel width and height to MediaItem.
 * ImageLoader.createImageItem fills it by copying a plain MediaItem and reading the two dimension
 * columns. As a Parcelable, it writes the superclass fields and then width and height, and reads
 * them back in that same order.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.valravan.videorecording.screen.recorder.main.picture.picker.model.MediaItem;

public class ImageItem extends MediaItem {

    /** 照片宽 */
    private int width;
    /** 照片高 */
    private int height;

    public ImageItem() {}

    /**
     * Copies six base fields from the given MediaItem; any other MediaItem field stays at its
     * default here.
     */
    public ImageItem(MediaItem item, int width, int height) {
        setId(item.getId());
        setName(item.getName());
        setTimestamp(item.getTimestamp());
        setPriority(item.getPriority());
        setMediaType(item.getMediaType());
        setDateModified(item.getDateModified());

        setWidth(width);
        setHeight(height);
    }

    public void setHeight(int height) {
        this.height = height;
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
        // Width must stay ahead of height here and in the Parcel constructor, or the two values
        // swap on the receiving side.
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    protected ImageItem(Parcel in) {
        super(in);
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel source) {
            return new ImageItem(source);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
