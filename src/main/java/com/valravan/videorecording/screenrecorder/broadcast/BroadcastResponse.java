package com.valravan.videorecording.screenrecorder.broadcast;

/**
 * Wrapper that holds a single broadcast item.
 */
public class BroadcastResponse {

    public BroadcastWrapper broadcast;

    public static final class BroadcastWrapper {
        public BroadcastItem item;
        /** How many replies the thread holds beside its first comment. */
        public int replyCount;
    }
}
