/*
 * Callbacks through which LiveChatPresenter reports chat list updates, send results, delete
 * results and a disabled chat to its user.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model;

import java.util.LinkedList;
import java.util.List;

public interface ChatListener {
    void onChatUpdated(LinkedList<ChatMessage> chatList, List<ChatMessage> newMessages);
    void onMessageSent(String trackId);

    void onMessageDeleted();
    void onDeleteFailed();
    void onChatDisabled();

    void onMessageSendFailed(String trackId);
}
