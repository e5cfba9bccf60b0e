/*
 * Mutable holder for one row of the comment list: a top-level comment, a look-up row that loads
 * replies, or a reply, told apart by type. Alongside the API fields it carries display state that
 * the list owner changes: whether the row is expanded, whether a look-up row follows it and
 * whether replies are loading. The publishedAt and replyCount values can be set but have no
 * getters and only appear in toString.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.comment;

public class CommentItem {
    private String id;
    private String authorName;
    private String authorImageUrl;
    private String authorChannelId;
    private String text;
    /**
     * For a reply, the id of the comment it answers; for a look-up row, the id of the comment
     * whose replies it loads.
     */
    private String parentId;
    private long publishedAt;
    private int replyCount;
    /**
     * 1 for a top-level comment, 2 for a look-up row, 3 for a reply; CommentAdapter picks layouts
     * and reply targets from it.
     */
    private int type;
    /**
     * Set on a top-level comment when CommentTasks adds a look-up row after it.
     */
    private boolean lookUpExist;
    private boolean expanded = false;
    /**
     * LookUpViewHolder swaps its link for the loading view while this is true.
     */
    private boolean loadingReplies = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorImageUrl() {
        return authorImageUrl;
    }

    public void setAuthorImageUrl(String authorImageUrl) {
        this.authorImageUrl = authorImageUrl;
    }

    public String getAuthorChannelId() {
        return authorChannelId;
    }

    public void setAuthorChannelId(String authorChannelId) {
        this.authorChannelId = authorChannelId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isLookUpExist() {
        return lookUpExist;
    }

    public void setLookUpExist(boolean lookUpExist) {
        this.lookUpExist = lookUpExist;
    }

    public boolean isLoadingReplies() {
        return loadingReplies;
    }

    public void setLoadingReplies(boolean loadingReplies) {
        this.loadingReplies = loadingReplies;
    }

    @Override
    public String toString() {
        // Used in log lines after a comment or reply is created; every field is printed, including
        // null ones as "null".
        return
                        " - id: " + this.id +
                        " - authorDisplayName: " + this.authorName +
                        " - authorProfileImageUrl: :" + this.authorImageUrl +
                        " - authorChannelId: " + this.authorChannelId +
                        " - textDisplay: " + this.text +
                        " - parentId: " + this.parentId +
                        " - publishedAt: " + this.publishedAt +
                        " - totalReplyCount: " + this.replyCount +
                        " - type: " + this.type +
                        " - isExpanded: " + this.expanded +
                        " - isLookUpExist: " + this.lookUpExist +
                " - isLoadingReplies: " + this.loadingReplies +
                        "\n-------------------------------------------------------------\n";
    }
}
