/*
 * Pairs an adapter row's view type with its payload: null for TYPE_TIME, a ChatMessage for
 * TYPE_MESSAGE.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.ui;

class ChatItemWrapper {
    static int TYPE_TIME = 0;
    static int TYPE_MESSAGE = 1;

    Object data;
    int viewType;

    public ChatItemWrapper(int viewType, Object data) {
        this.viewType = viewType;
        this.data = data;
    }
}
