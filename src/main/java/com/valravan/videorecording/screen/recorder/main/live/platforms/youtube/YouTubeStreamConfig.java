package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube;

import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBroadcastInfo;

/**
 * Stream configuration lookups for YouTube live; both lookups return null.
 */
public class YouTubeStreamConfig {
    
    /**
     * @return always null
     */
    public static LiveBroadcastInfo getLiveInfo(String broadcastId) {
        return null;
    }
    
    /**
     * @return always null
     */
    public static StreamOptions getStreamConfig(String platformId) {
        return null;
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
