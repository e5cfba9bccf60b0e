/*
 * Mirrors a list of channel items, each pairing a snippet that reuses Thumbnails with subscriber
 * statistics.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.util.List;

public class ChannelListResponse {

    public List<ChannelItem> items;

    public static final class ChannelItem {
        public String channelId;
        public ChannelSnippet snippet;
        public ChannelStatistics statistics;

        public static final class ChannelStatistics {
            /**
             * A long, unlike the text counts in CategoryListResponse; hiddenSubscriberCount beside
             * it is a separate flag that nothing here combines with it.
             */
            public long subscriberCount;
            public boolean hiddenSubscriberCount;
        }

        public static final class ChannelSnippet {
            public String title;
            public String description;
            public Thumbnails thumbnails;
        }
    }
}
