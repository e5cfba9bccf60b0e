package com.valravan.videorecording.screen.recorder.main.account.model;

/**
 * Plain holder for account display data. The token can be set but has no getter.
 */
public class AccountInfo {
    private String name;
    private String displayName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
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
