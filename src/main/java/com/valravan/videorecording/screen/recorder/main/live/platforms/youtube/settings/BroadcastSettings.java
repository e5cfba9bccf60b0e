/*
 * Plain data holder for the broadcast being created, extending BaseApiRequest; BroadcastController
 * reads its title on restart and its cover for the cover and tag steps.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseApiRequest;

public class BroadcastSettings extends BaseApiRequest {
    private String title;
    private String description;
    private String privacy;
    private String channelId;
    private boolean recording;
    /**
     * Starts true; every other field starts as null or false until set.
     */
    private boolean liveEnabled = true;
    /**
     * Protected, unlike the other fields, so subclasses can read or set the cover directly.
     */
    protected String cover;
    private String audience;
    private String license;
    private String language;

    /**
     * BroadcastController.restart sends this value to UpdateInfoTask.
     */
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrivacy() {
        return this.privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setLiveEnabled(boolean liveEnabled) {
        this.liveEnabled = liveEnabled;
    }

    public boolean isLiveEnabled() {
        return this.liveEnabled;
    }


    public boolean isRecording() {
        return this.recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public String getAudience() {
        return this.audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public String getLicense() {
        return this.license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    /**
     * BroadcastController skips both the cover and tag steps when this is null or empty.
     */
    public String getCover() {
        return this.cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
