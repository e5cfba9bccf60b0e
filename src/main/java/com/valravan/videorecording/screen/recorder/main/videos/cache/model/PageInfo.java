/*
 * Holds a paging offset, starting at zero, plus a row start and end.
 */
package com.valravan.videorecording.screen.recorder.main.videos.cache.model;

public class PageInfo {
    public int offset = 0;
    public int rowStart;
    public int rowEnd;

}
