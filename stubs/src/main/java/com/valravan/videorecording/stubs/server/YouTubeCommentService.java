/*
 * Keeps threads and replies in two maps that findComment and delete both search, with one id
 * counter shared by threads and replies.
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
 * Stand-in for the YouTube Data API's comment calls (commentThreads and comments): it keeps the
 * comments posted to it, by video, and lists them back, newest thread first, each with its count
 * of replies. Bodies carry the field names of the app's own models: a thread is
 * {"broadcast":{"item":comment,"replyCount":n}}, a comment {"id",details:{"title" author,
 * "description" author image, "owner":{"ownerId"}, "privacy" text, "scheduledStart" time,
 * "channelId" video, "chatId" parent}}. Comments are written by the test account.
 */
public class YouTubeCommentService {

    /** Top-level comments by video, in posting order; replies by the id of their comment. */
    private final Map<String, List<JSONObject>> threads = new HashMap<>();
    private final Map<String, List<JSONObject>> replies = new HashMap<>();
    private int nextId = 1;

    public YouTubeCommentService(StubServer server) {
        server.route("GET", YouTubeAccount.API + "/commentThreads", this::listThreads)
                .route("POST", YouTubeAccount.API + "/commentThreads", this::insertThread)
                .route("GET", YouTubeAccount.API + "/comments", this::listReplies)
                .route("POST", YouTubeAccount.API + "/comments", this::insertReply)
                .route("DELETE", YouTubeAccount.API + "/comments", this::delete);
    }

    /**
     * Lists without any sign-in or API key, unlike the YouTube Data API, which needs one of them
     * on every call.
     */
    private Object listThreads(StubServer.Request r) throws JSONException {
        JSONArray items = new JSONArray();
        List<JSONObject> comments = list(threads, r.param("videoId"));
        for (int i = comments.size() - 1; i >= 0; i--) {
            items.put(thread(comments.get(i)));
        }
        return new JSONObject().put("items", items);
    }

    private Object insertThread(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject details = r.jsonObject().getJSONObject("broadcast").getJSONObject("item")
                .getJSONObject("details");
        String videoId = details.getString("channelId");
        JSONObject comment = comment(details.getString("lifeCycle"));
        comment.getJSONObject("details").put("channelId", videoId);
        list(threads, videoId).add(comment);
        return thread(comment);
    }

    private Object listReplies(StubServer.Request r) throws JSONException {
        return new JSONObject().put("items", new JSONArray(list(replies, r.param("parentId"))));
    }

    private Object insertReply(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject details = r.jsonObject().getJSONObject("details");
        String parentId = details.getString("chatId");
        if (findComment(parentId) == null) {
            throw YouTubeAccount.error(404, "Not Found", "commentNotFound", "The parent comment was not found.");
        }
        JSONObject reply = comment(details.getString("lifeCycle"));
        reply.getJSONObject("details").put("chatId", parentId);
        list(replies, parentId).add(reply);
        return reply;
    }

    /** Deletes a comment of the signed-in account, and a thread's replies with it. */
    private Object delete(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        String id = r.param("id");
        JSONObject comment = findComment(id);
        if (comment == null) {
            throw YouTubeAccount.error(404, "Not Found", "commentNotFound", "The comment was not found.");
        }
        String author = comment.getJSONObject("details").getJSONObject("owner").getString("ownerId");
        if (!YouTubeAccount.CHANNEL_ID.equals(author)) {
            throw YouTubeAccount.error(403, "Forbidden", "forbidden", "The comment can't be deleted.");
        }
        for (List<JSONObject> comments : threads.values()) {
            comments.remove(comment);
        }
        for (List<JSONObject> comments : replies.values()) {
            comments.remove(comment);
        }
        replies.remove(id);
        throw new StubServer.HttpError(204, "No Content");
    }

    private JSONObject findComment(String id) throws JSONException {
        for (Map<String, List<JSONObject>> store : java.util.Arrays.asList(threads, replies)) {
            for (List<JSONObject> comments : store.values()) {
                for (JSONObject comment : comments) {
                    if (comment.getString("id").equals(id)) {
                        return comment;
                    }
                }
            }
        }
        return null;
    }

    private JSONObject thread(JSONObject comment) throws JSONException {
        return new JSONObject().put("broadcast", new JSONObject().put("item", comment)
                .put("replyCount", list(replies, comment.getString("id")).size()));
    }

    private JSONObject comment(String text) throws JSONException {
        return new JSONObject().put("id", "comment-" + nextId++).put("details", new JSONObject()
                .put("title", YouTubeAccount.CHANNEL_TITLE)
                .put("description", "")
                .put("owner", new JSONObject().put("ownerId", YouTubeAccount.CHANNEL_ID))
                .put("privacy", text)
                .put("scheduledStart", YouTubeAccount.now()));
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> store, String key) {
        List<JSONObject> list = store.get(key);
        if (list == null) {
            list = new ArrayList<>();
            store.put(key, list);
        }
        return list;
    }
}
