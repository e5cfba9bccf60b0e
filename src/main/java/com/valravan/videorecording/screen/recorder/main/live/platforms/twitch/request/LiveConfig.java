package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;

/**
 * What a Twitch live needs: the channel (its id is kept as the RTMP server, and the chat and
 * viewer calls take it), the title and the game (kept as the stream key) that the channel is
 * updated with, the ingest server and the channel's own stream key, from which the publish url is
 * built.
 */
public class LiveConfig extends BaseApiRequest {
    private String title;
    private String streamKey;
    private String accessToken;
    private String rtmpServer;
    private String streamKeyValue;
    private String avatarUrl;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The access token is sent with an "OAuth " prefix; a null token still yields the header text
     * "OAuth null".
     */
    @Override
    public String getAuthorization() {
        return "OAuth " + accessToken;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setRtmpServer(String rtmpServer) {
        this.rtmpServer = rtmpServer;
    }

    public String getRtmpServer() {
        return rtmpServer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The channel's stream key, which the publish url ends with. */
    public void setStreamKeyValue(String streamKeyValue) {
        this.streamKeyValue = streamKeyValue;
    }

    public String getStreamKeyValue() {
        return streamKeyValue;
    }

    /** The ingest server's url, without the stream key. */
    public String getRtmpServerValue() {
        return super.getRtmpUrl();
    }

    /**
     * The url that the stream is published to: the ingest server's url and the stream key, or
     * null until both are known.
     */
    @Override
    public String getRtmpUrl() {
        String server = getRtmpServerValue();
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(streamKeyValue)) {
            return null;
        }
        return server + "/" + streamKeyValue;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
