/*
 * Models one broadcast as four public parts: an id, a snippet of title and schedule times, a
 * status block, and content details that can nest a monitor stream. Each nested type renders its
 * own fields through toString. The outer toString stitches those renderings together between
 * dashed separator lines, so the whole tree prints as one multi-line debug text. Nothing is
 * validated, and any part may be null.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

public final class LiveBroadcast {

    public String id;
    public BroadcastSnippet snippet;
    public BroadcastStatus status;
    public ContentDetails contentDetails;

    /**
     * Writes id, then snippet, status and content details in that fixed order. Each separator is
     * written even when the part it precedes is null, so the output always has three dashed lines
     * and an absent part leaves an empty gap. A null id prints as the word null.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("[LiveBroadcast]:");
        builder.append("\n").append("id : ").append(id).append("\n-----------\n");
        if (snippet != null) {
            builder.append(snippet.toString());
        }
        builder.append("\n-----------\n");
        if (status != null) {
            builder.append(status.toString());
        }
        builder.append("\n-----------\n");
        if (contentDetails != null) {
            builder.append(contentDetails.toString());
        }
        return builder.toString();
    }

    /**
     * Its boolean flags read false when unset, so an unset flag cannot be told apart from an
     * explicit false.
     */
    public static class ContentDetails {
        public boolean enableEmbed;
        public boolean enableDvr;
        public boolean enableContentEncryption;
        public boolean startWithSlate;
        public boolean recordFromStart;
        public String latencyPreference;
        public String boundStreamId;
        public MonitorStream monitorStream;

        /**
         * Lists the scalar fields one per line, then a separator, then the monitor stream's text
         * if present. The separator is written even when monitorStream is null.
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder("[ContentDetails]:");
            builder.append("\n");
            builder.append("boundStreamId : ").append(boundStreamId);
            builder.append("\n");
            builder.append("enableEmbed : ").append(enableEmbed);
            builder.append("\n");
            builder.append("enableDvr : ").append(enableDvr);
            builder.append("\n");
            builder.append("enableContentEncryption : ").append(enableContentEncryption);
            builder.append("\n");
            builder.append("startWithSlate : ").append(startWithSlate);
            builder.append("\n");
            builder.append("recordFromStart : ").append(recordFromStart);
            builder.append("\n");
            builder.append("latencyPreference : ").append(latencyPreference);
            builder.append("\n---------------------\n");
            if (monitorStream != null) {
                builder.append(monitorStream.toString());
            }
            return builder.toString();
        }

        public static class MonitorStream {
            public boolean enableMonitorStream;
            /**
             * Plain int, so an unset delay reads as 0.
             */
            public int broadcastStreamDelayMs;
            public String embedHtml;

            @Override
            public String toString() {
                return "[MonitorStream]:\n" +
                        "enableMonitorStream : " + enableMonitorStream + "\n" +
                        "broadcastStreamDelayMs : " + broadcastStreamDelayMs + "\n" +
                        "embedHtml : " + embedHtml;
            }
        }
    }

    /**
     * The three status values stay raw strings, and nothing here checks them against a known set.
     */
    public static class BroadcastStatus {
        public String lifeCycleStatus;
        public String privacyStatus;
        public String recordingStatus;

        @Override
        public String toString() {
            return "[Status]:\n" +
                    "lifeCycleStatus : " + lifeCycleStatus + "\n" +
                    "privacyStatus : " + privacyStatus + "\n" +
                    "recordingStatus : " + recordingStatus;
        }
    }

    public static class BroadcastSnippet {
        public String title;
        public String channelId;
        public String description;
        public Thumbnails thumbnails;
        public String scheduledStartTime;
        public String scheduledEndTime;
        public String liveChatId;

        /**
         * Thumbnails is concatenated through its own toString, which spans several lines, so this
         * block runs longer than its seven labels. A null thumbnails prints as null.
         */
        @Override
        public String toString() {
            return "[snippet]:\n" +
                    "title : " + title + "\n" +
                    "channelId : " + channelId + "\n" +
                    "description : " + description + "\n" +
                    "thumbnails : " + thumbnails + "\n" +
                    "scheduledStartTime : " + scheduledStartTime + "\n" +
                    "scheduledEndTime : " + scheduledEndTime + "\n" +
                    "liveChatId : " + liveChatId;
        }
    }

}
