/*
 * Wraps a page of LiveBroadcast entries in one public list field.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

import java.util.List;

public class LiveBroadcastListResponse {

    public List<LiveBroadcast> items;

}
