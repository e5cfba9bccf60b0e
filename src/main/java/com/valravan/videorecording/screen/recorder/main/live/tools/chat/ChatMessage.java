/*
 * Holds one pushed chat message as five read-only strings filled by gson. Nothing here checks
 * which of them are set, so readers choose the fields by the kind of message.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools.chat;

/**
 * One message pushed by the app's chat service, read from its JSON by gson. Donations come with a
 * type and a JSON content; multicast status comes with a domain, a subType and a JSON msg.
 */
public class ChatMessage {
    private String type;
    private String content;
    private String domain;
    private String subType;
    private String msg;

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getDomain() {
        return domain;
    }

    public String getSubType() {
        return subType;
    }

    public String getMsg() {
        return msg;
    }
}
