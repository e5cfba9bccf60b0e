/*
 * Keeps each chat's messages in a list made on first use and numbers them with one counter across
 * all chats, so the next page token is the newest number in any chat.
 */
package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API's live chat messages: the messages posted to each chat, by
 * the test account, listed in order after a page token (the number of the last message read),
 * and deleted. A message carries the app's field names: {"id","cdn":{"resolution" text,
 * "format" type},"contentDetails":{"description" author,"title" author image,"channelId" author
 * channel,"isReusable" chat owner}}; a page gives the next token and, in "totalResults", the
 * delay before the next poll.
 */
public class YouTubeLiveChatService {

    /** The delay, in milliseconds, that a page suggests before the next poll. */
    static final int POLL_INTERVAL_MS = 5000;

    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    private int nextId = 1;

    public YouTubeLiveChatService(StubServer server) {
        server.route("GET", YouTubeAccount.API + "/liveChat/messages", this::list)
                .route("POST", YouTubeAccount.API + "/liveChat/messages", this::insert)
                .route("DELETE", YouTubeAccount.API + "/liveChat/messages", this::delete);
    }

    private Object list(StubServer.Request r) throws JSONException {
        String pageToken = r.param("pageToken");
        // The page token is a plain message number, unlike YouTube's, which is an opaque string.
        int after = pageToken == null || pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
        JSONArray items = new JSONArray();
        for (JSONObject message : chat(r.param("liveChatId"))) {
            if (number(message) > after) {
                items.put(message);
            }
        }
        return new JSONObject().put("items", items)
                .put("nextPageToken", String.valueOf(nextId - 1))
                .put("totalResults", POLL_INTERVAL_MS)
                .put("pageInfo", new JSONObject().put("resultsPerPage", items.length()));
    }

    private Object insert(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject cdn = r.jsonObject().getJSONObject("cdn");
        String text = cdn.getJSONObject("ingestionInfo").getString("ingestionAddress");
        JSONObject message = new JSONObject().put("id", "message-" + nextId++)
                .put("cdn", new JSONObject().put("resolution", text).put("format", cdn.optString("format")))
                .put("contentDetails", new JSONObject().put("description", YouTubeAccount.CHANNEL_TITLE)
                        .put("title", "").put("channelId", YouTubeAccount.CHANNEL_ID));
        chat(cdn.getString("ingestionType")).add(message);
        return message;
    }

    private Object delete(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        for (List<JSONObject> messages : chats.values()) {
            for (JSONObject message : messages) {
                if (message.getString("id").equals(r.param("id"))) {
                    messages.remove(message);
                    throw new StubServer.HttpError(204, "No Content");
                }
            }
        }
        throw YouTubeAccount.error(404, "Not Found", "liveChatMessageNotFound", "The message was not found.");
    }

    /** Messages are numbered in posting order; a page token is the last number read. */
    private static int number(JSONObject message) throws JSONException {
        return Integer.parseInt(message.getString("id").substring("message-".length()));
    }

    private List<JSONObject> chat(String liveChatId) {
        List<JSONObject> messages = chats.get(liveChatId);
        if (messages == null) {
            messages = new ArrayList<>();
            chats.put(liveChatId, messages);
        }
        return messages;
    }
}
