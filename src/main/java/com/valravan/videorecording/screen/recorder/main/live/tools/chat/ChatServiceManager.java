/*
 * Keeps one WebSocket to the chat service and hands every parsed message to the registered
 * listeners. Callers add listeners, then call connectAsync with a user id. Each new connect closes
 * the old socket first, so at most one connection is held. Frames that fail to parse as
 * ChatMessage are dropped. Listeners and onConnected run on OkHttp's socket thread, not the main
 * thread.
 */
package com.valravan.videorecording.screen.recorder.main.live.tools.chat;

import com.google.gson.JsonParseException;
import com.valravan.videorecording.screenrecorder.base.gson.GsonProvider;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The one connection to the app's chat service, over which the backend pushes donations and
 * multicast platform status for the user's channel. Each text frame is one ChatMessage in JSON,
 * handed to every listener on the socket's thread.
 */
public class ChatServiceManager {
    private static final String CHAT_URL = "wss://chat.example/live/chat?uid=";
    private static final ChatServiceManager INSTANCE = new ChatServiceManager();

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Copy-on-write, so a listener can add or remove itself while a message is being delivered
     * without breaking the delivery loop.
     */
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private WebSocket socket;

    public interface MessageListener {
        void onMessageArrive(ChatMessage message);
    }

    public static ChatServiceManager getInstance() {
        return INSTANCE;
    }

    public void addListener(MessageListener listener) {
        // Null and duplicate listeners are ignored, so a listener registered twice still hears
        // each message once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects for the given user, dropping any earlier connection; onConnected, when given, runs
     * once the service accepts.
     */
    public synchronized void connectAsync(String userId, Runnable onConnected) {
        // disconnectAsync is also synchronized on this object, and Java locks are reentrant, so
        // this nested call does not block.
        disconnectAsync();
        Request request = new Request.Builder().url(BackendHost.rewrite(CHAT_URL + userId)).build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (onConnected != null) {
                    onConnected.run();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                ChatMessage message;
                try {
                    message = GsonProvider.getGson().fromJson(text, ChatMessage.class);
                } catch (JsonParseException e) {
                    // A malformed frame is skipped without telling listeners or closing the
                    // socket.
                    return;
                }
                for (MessageListener listener : listeners) {
                    listener.onMessageArrive(message);
                }
            }
        });
    }

    public synchronized void disconnectAsync() {
        if (socket != null) {
            // 1000 is the WebSocket normal-closure code. Clearing the field makes a second call do
            // nothing.
            socket.close(1000, null);
            socket = null;
        }
    }
}
