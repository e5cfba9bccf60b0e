/*
 * Holds one Facebook page that a live can target: its id, display fields, page token, permissions
 * and the Graph path. Every field is public and set directly, with no checks.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model;

import java.util.List;

/**
 * A Facebook page the user manages, one of the places a live can go. Plain mutable holder, filled
 * by GraphResponseParser from the pages list and by FacebookJsonUtils from the saved target.
 */
public class FacebookNamedAudience {
    public String id;
    public String name;
    public String avatarUrl;
    /**
     * The page's own access token; a live on the page is created with it.
     */
    public String accessToken;
    public String category;
    public List<String> perms;
    /**
     * Where the page's lives are created in the Graph API; FacebookLiveSession uses it before the
     * account and "/me".
     */
    public String graphPath;

    /**
     * Prints only id, name, avatarUrl and category. The token, perms and graphPath are left out.
     */
    @Override
    public String toString() {
        return "mId = " + id + " \n" + " mName = " + name + " \n" +
                " mAvatarUrl = " + avatarUrl + " \n" + " mCategory = " + category + " \n ";
    }
}
