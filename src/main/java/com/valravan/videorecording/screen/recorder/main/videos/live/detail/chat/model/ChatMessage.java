/*
 * One chat entry, polled from the chat or created locally on send; equals() compares server ids,
 * matches() compares author id and text.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model;

import android.text.TextUtils;

public class ChatMessage {
    public String id;
    public String authorId;
    public String authorName;
    public String text;
    public MessageType type;

    public ChatMessage(String id, String authorId, String authorName, String text, MessageType type) {
        this.id = id;
        this.authorId = authorId;
        this.authorName = authorName;
        this.text = text;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        ChatMessage another = (ChatMessage) o;
        // TextUtils.equals also treats two null ids as equal.
        if (this == o || TextUtils.equals(this.id, another.id)) {
            return true;
        }
        return false;
    }

    /**
     * Ignores id, so a locally sent copy can be paired with its polled echo.
     */
    public boolean matches(ChatMessage another) {
        return TextUtils.equals(this.authorId, another.authorId)
                && TextUtils.equals(this.text, another.text);
    }

    public static enum MessageType {
        CLIENT_SEND,
        NORMAL
    }
}
