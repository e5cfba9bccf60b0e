package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube;

import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBroadcastInfo;
import com.valravan.videorecording.screenrecorder.base.net.YouTubeApiClient;
import com.valravan.videorecording.screenrecorder.broadcast.CategoryListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.ChannelListResponse;
import com.valravan.videorecording.screenrecorder.broadcast.Thumbnails;

import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

/**
 * Public lookups of the YouTube Data API for a live video and its channel. Both block, so they are
 * called off the main thread, and both give null when the call fails or finds nothing.
 */
public class YouTubeStreamConfig {

    /**
     * The video's title, thumbnail and channel, whether it is live, and its viewer counts.
     */
    public static LiveBroadcastInfo getLiveInfo(String broadcastId) {
        try {
            Response<CategoryListResponse> response = YouTubeApiClient.getApi()
                    .getVideo(broadcastId, "snippet,liveStreamingDetails,statistics", null).execute();
            CategoryListResponse.CategoryItem video = response.body() == null ? null : first(response.body().items);
            if (video == null || video.snippet == null) {
                return null;
            }
            LiveBroadcastInfo info = new LiveBroadcastInfo();
            info.videoTitle = video.snippet.title;
            info.videoThumbnails = url(video.snippet.thumbnails);
            info.channelId = video.snippet.channelId;
            info.liveFlag = "live".equals(video.snippet.liveBroadcastContent) ? 1 : 0;
            info.viewerCount = count(video.channel == null ? null : video.channel.concurrentViewers);
            info.viewCount = count(video.statistics == null ? null : video.statistics.viewCount);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The channel's id, name, avatar and description, and its subscriber count with whether the
     * channel hides it, in the fields of {@link StreamOptions} that the callers read them from.
     */
    public static StreamOptions getStreamConfig(String platformId) {
        try {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("id", platformId);
            Response<ChannelListResponse> response = YouTubeApiClient.getApi()
                    .listChannels("snippet,statistics", parameters).execute();
            ChannelListResponse.ChannelItem channel = response.body() == null ? null : first(response.body().items);
            if (channel == null || channel.snippet == null) {
                return null;
            }
            StreamOptions options = new StreamOptions();
            options.title = channel.channelId != null ? channel.channelId : platformId;
            options.description = channel.snippet.title;
            options.privacyStatus = url(channel.snippet.thumbnails);
            options.categoryId = channel.snippet.description;
            if (channel.statistics != null) {
                options.enabled = channel.statistics.hiddenSubscriberCount;
                options.startDelayMillis = channel.statistics.subscriberCount;
            }
            return options;
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> T first(List<T> items) {
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    private static String url(Thumbnails thumbnails) {
        if (thumbnails == null) {
            return null;
        }
        Thumbnails.Thumbnail thumbnail = thumbnails.mediumThumbnail != null ? thumbnails.mediumThumbnail
                : thumbnails.defaultThumbnail;
        return thumbnail == null ? null : thumbnail.url;
    }

    private static Long count(String value) {
        return value == null ? null : Long.valueOf(value);
    }

    /**
     * Stream options configuration
     */
    public static class StreamOptions {
        public String title;
        public String description;
        public String categoryId;
        public String privacyStatus;
        /**
         * Defaults give no start delay with the options enabled; the text fields stay null until
         * set.
         */
        public long startDelayMillis = 0L;
        public boolean enabled = true;
    }
}
