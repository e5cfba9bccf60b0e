package com.live.rtmp.client;

/**
 * Stand-in for the RTMP client library's stream address: the server url and stream key of one
 * live stream, as one rtmp:// url.
 */
public class RtmpStreamInfo {
    private final String url;

    public RtmpStreamInfo(String url) {
        this.url = url;
    }

    /** Returns null unless the url is an rtmp:// or rtmps:// one. */
    public static RtmpStreamInfo create(String url) {
        if (url == null || !(url.startsWith("rtmp://") || url.startsWith("rtmps://"))) {
            return null;
        }
        return new RtmpStreamInfo(url);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
