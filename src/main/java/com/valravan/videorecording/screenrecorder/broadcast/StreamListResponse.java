/*
 * Holds one page of LiveStream entries with paging data; totalResults sits at the top level here,
 * not inside PageInfo.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.util.List;

public class StreamListResponse {

    public List<LiveStream> items;
    public PageInfo pageInfo;
    public String nextPageToken;
    public int totalResults;


    public static final class PageInfo {
        public int resultsPerPage;
    }
}
