/*
 * Plain holder of public fields with no methods. Whoever fills it sets the fields directly, and
 * readers check liveFlag to choose which of the two counts applies.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.model;

/**
 * A YouTube video as the live detail screens read it: its title, thumbnail and channel, and the
 * count that the status check reports. liveFlag is not 0 while the video is live; the check then
 * shows viewerCount, its viewers now, and once it has ended, viewCount, its views.
 */
public class LiveBroadcastInfo {
    public String videoTitle;
    public String videoThumbnails;
    public String channelId;
    /** Counts of views and of viewers now, null while unknown. */
    public Long viewCount;
    public Long viewerCount;
    public int liveFlag;
}
