/*
 * Holds one page of PlaylistItem entries, a token for the next page, and the total result count.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.util.List;

public class PlaylistItemListResponse {

    public List<PlaylistItem> items;
    public String nextPageToken;
    public PageInfo pageInfo;

    public static final class PageInfo {
        public int totalResults;
    }
}
