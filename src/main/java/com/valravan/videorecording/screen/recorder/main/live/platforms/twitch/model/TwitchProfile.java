/*
 * Plain value holder for one Twitch channel's identity, contact email, avatar, page link and
 * stream key; nothing here checks the values, so any field may be null.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model;

/**
 * The channel profile that TwitchResponseParser reads from the channel endpoint. Fields are public
 * and set once by the constructor.
 */
public class TwitchProfile {
    /** The channel id, which the other channel endpoints take in their path. */
    public String id;
    public String displayName;
    /** The login name, which is also the channel's name. */
    public String name;
    public String email;
    public String avatarUrl;
    /** The channel page, where viewers watch the live. */
    public String streamLink;
    public String streamKey;

    public TwitchProfile(String id, String displayName, String name, String email,
                         String avatarUrl, String streamLink, String streamKey) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.streamLink = streamLink;
        this.streamKey = streamKey;
    }

    @Override
    public String toString() {
        // Prints only id, name and displayName, so email, avatar, link and stream key never appear
        // in logged profiles.
        return "TwitchProfile{id='" + id + "', name='" + name + "', displayName='" + displayName + "'}";
    }
}
