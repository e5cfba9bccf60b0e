/*
 * Groups media items under one folder, keyed by bucket id and path, and carries a priority through
 * Prioritized. Equality needs a non-empty bucket id on both sides, and hashCode uses the same id
 * and path, so equal buckets hash alike.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaBucket<T extends MediaItem> implements Prioritized {
    private String bucketId;
    private String bucketName;
    private String path;
    private long latestDate;
    /**
     * Shared with subclasses, which add to and reorder this list directly; setItems replaces it
     * with the caller's list itself.
     */
    protected List<T> items = new ArrayList<>();
    private int priority;

    public MediaBucket() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MediaBucket))
            return false;
        MediaBucket other = (MediaBucket) o;
        boolean hasId = !TextUtils.isEmpty(this.bucketId);
        boolean otherHasId = !TextUtils.isEmpty(other.bucketId);
        // Two distinct buckets with an empty or null id are never equal, even with the same path;
        // when both ids are present, id and path must both match, and two null paths match each
        // other.
        if (hasId && otherHasId) {
            return TextUtils.equals(this.bucketId, other.bucketId) &&
                    TextUtils.equals(this.path, other.path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: id "7" and path "/a" give 31 * "7".hashCode() + "/a".hashCode(); an empty id
        // falls back to the path hash alone, and nothing set gives 0.
        int result = 0;
        if (!TextUtils.isEmpty(bucketId)) {
            result = bucketId.hashCode();
            if (!TextUtils.isEmpty(path)) {
                result = 31 * result + path.hashCode();
            }
        } else if (!TextUtils.isEmpty(path)) {
            result = path.hashCode();
        }
        return result;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLatestDate(long latestDate) {
        this.latestDate = latestDate;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
