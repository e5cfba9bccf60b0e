/*
 * Holds a broadcast's id and details as plain public fields, and turns the scheduled start text
 * into epoch milliseconds on demand.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class BroadcastItem {
    public String id;
    public BroadcastDetails details;

    public static final class BroadcastDetails {
        public String title;
        public String description;
        public String channelId;
        public String privacy;
        public String scheduledStart;
        public String lifeCycle;
        public BroadcastOwner owner;
        public String chatId;

        /**
         * Builds a new formatter on each call, so no formatter is shared between threads. Text
         * that lacks the three millisecond digits after a dot fails to parse.
         */
        public long parseScheduledStartMillis() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The trailing 'Z' marks the time as UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return dateFormat.parse(scheduledStart).getTime();
            } catch (Exception e) {
                // Null or unparseable text ends here and yields 0, the epoch itself, so failure
                // looks like a real time of zero.
                return 0;
            }
        }

        public static final class BroadcastOwner {
            public String ownerId;
        }
    }
}
