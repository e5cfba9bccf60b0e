/*
 * Holds a list of LiveStreamInfoResponse entries, each wrapping its own cdn block.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.util.List;

public class LiveStreamListResponse {

    public List<LiveStreamInfoResponse> items;
}
