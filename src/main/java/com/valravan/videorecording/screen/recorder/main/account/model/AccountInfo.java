package com.valravan.videorecording.screen.recorder.main.account.model;

/**
 * Plain holder for account display data: the account's name and the url of its picture, which
 * AccountManager2 sets as the display name. The token can be set but has no getter.
 */
public class AccountInfo {
    private String name;
    private String displayName;

    public String getNickName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private String token;

}
