/*
 * Pairs a stream key with an RTMP URL as two public strings.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

public class Endpoint {

    public String streamKey;
    public String rtmpUrl;
}
