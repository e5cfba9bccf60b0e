package com.valravan.videorecording.stubs.server;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Stand-in for the app's chat service (chat.example): the WebSocket over which the backend pushes
 * what happens on a channel, such as a donation, to the app that streams it. The app connects to
 * /live/chat?uid={channelId} (see ChatServiceManager); each message posted for a uid goes to its
 * connected clients as one text frame, the JSON of the app's ChatMessage. What is posted while no
 * client is connected is kept and sent to the next one.
 */
public class ChatService {
    static final String CHAT = "wss://chat.example/live/chat";
    /** Under the server's read timeout, so that the client's pongs keep an idle socket open. */
    private static final long PING_MILLIS = 2000;

    private final Map<String, List<Client>> clients = new HashMap<>();
    private final Map<String, List<String>> waiting = new HashMap<>();

    public ChatService(StubServer server) {
        server.socket(CHAT, session -> new Client(session, session.getParms().get("uid")));
    }

    /** Sends message to the clients of uid, or keeps it until one connects. */
    public synchronized void post(String uid, JSONObject message) {
        List<Client> open = clients.get(uid);
        if (open == null || open.isEmpty()) {
            listOf(waiting, uid).add(message.toString());
            return;
        }
        for (Client client : new ArrayList<>(open)) {
            client.sendText(message.toString());
        }
    }

    private synchronized void opened(Client client) {
        listOf(clients, client.uid).add(client);
        List<String> kept = waiting.remove(client.uid);
        if (kept != null) {
            for (String text : kept) {
                client.sendText(text);
            }
        }
    }

    private synchronized void closed(Client client) {
        listOf(clients, client.uid).remove(client);
    }

    private static <T> List<T> listOf(Map<String, List<T>> map, String uid) {
        List<T> list = map.get(uid);
        if (list == null) {
            list = new ArrayList<>();
            map.put(uid, list);
        }
        return list;
    }

    /** One connected app; it only listens, so what it sends is ignored. */
    private class Client extends NanoWSD.WebSocket {
        final String uid;
        final Timer pings = new Timer("chat ping", true);

        Client(NanoHTTPD.IHTTPSession session, String uid) {
            super(session);
            this.uid = uid;
        }

        @Override
        protected void onOpen() {
            opened(this);
            pings.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        ping(new byte[0]);
                    } catch (IOException e) {
                        cancel();
                    }
                }
            }, PING_MILLIS, PING_MILLIS);
        }

        void sendText(String text) {
            try {
                send(text);
            } catch (IOException e) {
                // A client gone without a close frame is dropped when its socket reports it.
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean remote) {
            pings.cancel();
            closed(this);
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame message) {
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            pings.cancel();
            closed(this);
        }
    }
}
