package com.valravan.videorecording.screen.recorder.main.videos.live.model;

/**
 * A YouTube broadcast as the live detail screens read it: its title, thumbnail and channel, and
 * the start and end times that the status check reports. offlineFlag is 0 while the broadcast is
 * live; any other value means it has ended.
 */
public class LiveBroadcastInfo {
    public String videoTitle;
    public String videoThumbnails;
    public String channelId;
    /** Start and end times in milliseconds, null while unknown. */
    public Long startTime;
    public Long endTime;
    public int offlineFlag;
}
