/*
 * Holds one chat line: the sender, the text, and the timestamp used to filter out messages already
 * seen.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat;

public class ChatMessage {
    public String userName;
    public String message;
    public long timestamp;
}
