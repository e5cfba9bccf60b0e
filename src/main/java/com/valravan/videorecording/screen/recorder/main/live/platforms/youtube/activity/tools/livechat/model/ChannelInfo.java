/*
 * Plain holder pairing a name with a channel id.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model;

public class ChannelInfo {
    public String name;
    public String channelId;
}
