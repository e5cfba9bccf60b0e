/*
 * Holds one platform's publish target and, as plain fields set after the platform's API answers,
 * the ids and urls of the live once it is created. Subclasses override getStreamInfo and
 * getAuthorization, and the setters stay shared. getStreamInfo turns the stored RTMP url into the
 * target that the session connects to.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.encoder;

import com.live.rtmp.client.RtmpStreamInfo;

/**
 * What one platform's live needs to go on air: where to publish, and what the live is once
 * created. Each platform's request extends it; BaseLiveSession publishes to getStreamInfo().
 */
public class BaseApiRequest {
    private String rtmpUrl;
    private String liveId;
    private String videoUrl;
    private String thumbnailUrl;

    /**
     * The header a platform's API calls send; a platform with a token overrides it.
     */
    public String getAuthorization() {
        // The base request carries no token, so it gives null.
        return null;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    /**
     * The publish target built from the RTMP url, as the platform gives it (Twitch's adds its
     * stream key).
     */
    public RtmpStreamInfo getStreamInfo() {
        return RtmpStreamInfo.create(getRtmpUrl());
    }

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
