package com.valravan.videorecording.screenrecorder.broadcast;

/**
 * Wrapper that holds a single broadcast item.
 */
public class BroadcastResponse {

    public BroadcastWrapper broadcast;

    public static final class BroadcastWrapper {
        public BroadcastItem item;
    }
}
