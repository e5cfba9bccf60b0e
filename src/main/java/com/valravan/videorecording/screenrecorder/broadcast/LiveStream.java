/*
 * Models a stream as an id, CDN settings holding ingestion details, and content settings with
 * reuse, default and latency flags.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

public class LiveStream {

    public String id;
    public LiveStreamCdn cdn;
    public LiveStreamSettings contentDetails;

    public static final class LiveStreamSettings {
        public String title;
        public String description;
        /**
         * Primitive flags, so unset values read as false.
         */
        public boolean isReusable;
        public boolean isDefault;
        public boolean isLowLatency;
        /** The author's channel, for a chat message. */
        public String channelId;
    }

    public static final class LiveStreamCdn {
        /**
         * This field's type is LiveStreamStatus, the block holding streamStatus.
         */
        public LiveStreamStatus frameRate;
        public LiveStreamIngestion ingestionInfo;
        public String ingestionType;
        public String resolution;
        public String format;

        public static final class LiveStreamStatus {
            public String streamStatus;
        }

        public static final class LiveStreamIngestion {
            public String ingestionAddress;
        }
    }
}
