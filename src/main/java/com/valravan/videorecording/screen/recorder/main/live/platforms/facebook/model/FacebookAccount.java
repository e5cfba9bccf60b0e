/*
 * Plain data holder for one Facebook account or page: id, display name, picture URL, a selection
 * flag and a privacy value. Only id, name and avatarUrl are set by the three-argument constructor.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model;

public class FacebookAccount {
    public String id;
    public String name;
    public String avatarUrl;
    public boolean selected;
    public String privacy;

    public FacebookAccount() {
    }

    public FacebookAccount(String id, String name, String avatarUrl) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public String toString() {
        // Prints privacy but not selected; fields that were never set appear as the text "null".
        return "mId = " + id + " \n" + " mName = " + name + " \n" +
                " mAvatarUrl = " + avatarUrl + " \n" + " mPrivacy = " + privacy + " \n ";
    }
}
