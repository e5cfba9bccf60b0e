/*
 * Carries a channel's id with a title and one thumbnail URL, nested as plain public fields with no
 * behaviour.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

public class ChannelInfo {

    public String id;
    public ChannelDetails details;

    public static final class ChannelDetails {
        public String title;
        public ChannelThumbnail thumbnail;

        public static final class ChannelThumbnail {
            public String url;
        }
    }
}
