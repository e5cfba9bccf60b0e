/*
 * Models a playlist entry whose contentDetails reuse Endpoint, so each entry carries a stream key
 * and RTMP URL beside its title and thumbnail.
 */
package com.valravan.videorecording.screenrecorder.broadcast;

public class PlaylistItem {
    public String id;
    public PlaylistSnippet snippet;

    public Endpoint contentDetails;

    public static final class PlaylistSnippet {
        public String title;
        public PlaylistThumbnail thumbnails;

        public static final class PlaylistThumbnail {
            public String url;
            public String size;
        }
    }
}
