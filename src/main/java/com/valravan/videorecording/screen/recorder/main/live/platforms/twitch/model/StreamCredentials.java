/*
 * Plain value holder pairing a token with a channel name; both fields are public and may stay
 * null.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model;

public class StreamCredentials {
    public String token;
    public String channelName;

    public StreamCredentials() {
    }

    public StreamCredentials(String token, String channelName) {
        this.token = token;
        this.channelName = channelName;
    }
}
