/*
 * Describes one media entry with an id, name, priority, timestamps and a media type, and passes it
 * between components as a Parcelable. Identity rests on the id alone, and subclasses extend the
 * parcel format by writing after the base fields.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable, Prioritized {
    private int id;
    private String name;
    private int priority;
    private long timestamp;
    private MediaType mediaType;
    private long dateModified;

    public MediaItem() {
    }

    public MediaItem(int id, String name, int priority, long timestamp, MediaType type) {
        this.id = id;
        this.name = name;
        this.priority = priority;
        this.timestamp = timestamp;
        this.mediaType = type;
    }

    /**
     * Only id decides equality, so two items with the same id but different names or types are
     * equal, and hashCode returns the id to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;

        MediaItem mediaItem = (MediaItem) o;

        return id == mediaItem.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public enum MediaType {
        IMAGE(0), VIDEO(1), AUDIO(2), INVALID(3);
        /**
         * Public and mutable; the constants start with codes 0 to 3 in declaration order.
         */
        public int code;

        MediaType(int code) {
            this.code = code;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes: id, name, priority, timestamp, dateModified.
     * Subclass parcel constructors call this first, so any change here shifts every field they
     * read after it.
     */
    protected MediaItem(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.priority = in.readInt();
        this.timestamp = in.readLong();
        this.dateModified = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or reordered here must be mirrored in the Parcel constructor, or every
        // value read after it comes back misaligned.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.priority);
        dest.writeLong(this.timestamp);
        dest.writeLong(this.dateModified);
    }


    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {

        @Override
        public MediaItem createFromParcel(Parcel src) {
            return readItem(src);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return newItemArray(size);
        }

        public MediaItem readItem(Parcel in) {
            return new MediaItem(in);
        }

        public MediaItem[] newItemArray(int size) {
            return new MediaItem[size];
        }
    };
}
