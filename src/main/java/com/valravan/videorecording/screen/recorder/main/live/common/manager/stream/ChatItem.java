/*
 * Mutable chat entry holding type (1 by default), avatar URL, name, message, index and a
 * visibility flag.
 */
package com.valravan.videorecording.screen.recorder.main.live.common.manager.stream;

/**
 * 公用消息体对象
 */
public class ChatItem {
    public int type = 1;
    public String avatarUrl;
    public String name;
    public String message;

    public int index;
    public boolean visible = true;
}
