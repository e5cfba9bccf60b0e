/*
 * Plain generic holder whose public fields are filled directly; T is the type of each item on the
 * page.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.util.List;

/**
 * One page of a video's comment threads, or of one comment's replies; nextPageToken is used to
 * fetch the next page.
 */
public class CommentListResponse<T> {

    public List<T> items;
    public String nextPageToken;
}
