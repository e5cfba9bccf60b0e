package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;

public class LiveConfig extends BaseApiRequest {
    private String title;
    private String streamKey;
    private String accessToken;
    private String rtmpServer;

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
}
