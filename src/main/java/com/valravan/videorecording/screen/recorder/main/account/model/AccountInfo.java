package com.valravan.videorecording.screen.recorder.main.account.model;

/**
 * Plain holder for account display data. The channel id can be set but has no getter.
 */
public class AccountInfo {
    private String name;
    private String avatarUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    private String channelId;

}
