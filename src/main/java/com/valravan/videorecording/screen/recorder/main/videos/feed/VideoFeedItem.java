/*
 * Data record for one feed video as parsed from the server, whose identity is its id alone.
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

public class VideoFeedItem {
    public int id;
    public int labelId;
    public String author;
    public String name;
    public String videoUrl;
    public String imgUrl;
    public String sourceCreateDate;
    public String updateDate;
    public String createDate;
    public int status;
    public String labelName;
    public String description;
    public int skipSecond;
    public UserInfo userInfo;

    /**
     * hashCode and equals both use only id, so two items with the same id count as equal even if
     * their other fields differ; VideoFeedFragment relies on this when removeAll drops duplicates
     * before it merges a page.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VideoFeedItem) {
            return (((VideoFeedItem)obj).id == id);
        }
        return false;
    }

    /**
     * Builds a one-line debug string of every field, printing a null userInfo as an empty value
     * rather than null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id:")
                .append(id)
                .append(" labelId:")
                .append(labelId)
                .append(" author:")
                .append(author)
                .append(" name:")
                .append(name)
                .append(" videoUrl:")
                .append(videoUrl)
                .append(" imageUrl:")
                .append(imgUrl)
                .append(" sourceCreateDate:")
                .append(sourceCreateDate)
                .append(" updateDate:")
                .append(updateDate)
                .append(" createDate:")
                .append(createDate)
                .append(" status:")
                .append(status)
                .append(" labelName:")
                .append(labelName)
                .append(" desc:")
                .append(description)
                .append(" userInfo:")
                .append(userInfo != null ? userInfo : "")
                .append(" skipSecond:")
                .append(skipSecond);

        return builder.toString();
    }
}
