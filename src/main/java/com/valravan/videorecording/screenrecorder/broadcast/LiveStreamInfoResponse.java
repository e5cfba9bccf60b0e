/*
 * Wraps ingestion details, an address plus a stream name, under a cdn field.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

public final class LiveStreamInfoResponse {

    public LiveStreamInfo cdn;

    public static final class LiveStreamInfo {
        public StreamFormat ingestionInfo;

        @Override
        public String toString() {
            // The built text is discarded; the default representation is returned.
            final StringBuilder builder = new StringBuilder("[LiveStreamInfo]");
            builder.append("\n").append("format : ");
            // LiveStreamInfo extends only Object, so this gives the class name, an at sign and the
            // hash code in hex.
            return super.toString();
        }

        /**
         * Keeps the address and stream name as separate strings, and nothing here joins them.
         */
        public static final class StreamFormat {
            public String ingestionAddress;
            public String streamName;
        }
    }
}
