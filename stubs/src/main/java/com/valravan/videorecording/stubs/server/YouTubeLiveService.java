package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the YouTube Data API calls that take a live on air: the test account's channel, its
 * persistent broadcast with the stream bound to it (listed, updated with what is put, moved
 * through its life cycle), the stream's ingestion point, the live video's viewers and tags, and
 * chat moderators. Objects carry the app's field names: a channel {"channelId","snippet":{"title",
 * "thumbnails":{"mediumThumbnail":{"url"}}}}, a broadcast {"id","snippet","status":
 * {"lifeCycleStatus","privacyStatus"},"contentDetails":{"boundStreamId",...}}, a stream
 * {"cdn":{"ingestionInfo":{"ingestionAddress","streamName"}}}, a video {"id","snippet":{"title",
 * "categoryId","tags"},"channel":{"concurrentViewers"}}. A completed broadcast is followed by a
 * fresh one, ready for the next live.
 */
public class YouTubeLiveService {
    static final String INGESTION_ADDRESS = "rtmp://a.rtmp.youtube.com/live2";
    static final String STREAM_ID = "stream-1";
    static final String STREAM_NAME = "test-stream-key";

    private JSONObject broadcast;
    private int broadcasts;
    private final JSONArray tags = new JSONArray();
    private int moderators;

    public YouTubeLiveService(StubServer server) throws JSONException {
        newBroadcast();
        server.route("GET", YouTubeAccount.API + "/channels", this::channels)
                .route("GET", YouTubeAccount.API + "/liveBroadcasts", this::broadcasts)
                .route("PUT", YouTubeAccount.API + "/liveBroadcasts", this::update)
                .route("POST", YouTubeAccount.API + "/liveBroadcasts/transition", this::transition)
                .route("GET", YouTubeAccount.API + "/liveStreams", this::stream)
                .route("GET", YouTubeAccount.API + "/videos", this::video)
                .route("PUT", YouTubeAccount.API + "/videos", this::updateVideo)
                .route("POST", YouTubeAccount.API + "/liveChat/moderators", r -> {
                    YouTubeAccount.signedIn(r);
                    return new JSONObject().put("id", "moderator-" + ++moderators);
                });
    }

    /** The broadcast as the account has it now; tests read what the app sent. */
    public JSONObject getBroadcast() {
        return broadcast;
    }

    private void newBroadcast() throws JSONException {
        broadcasts++;
        broadcast = new JSONObject().put("id", "broadcast-" + broadcasts)
                .put("snippet", new JSONObject().put("title", "").put("channelId", YouTubeAccount.CHANNEL_ID)
                        .put("liveChatId", "chat-" + broadcasts)
                        .put("thumbnails", new JSONObject().put("mediumThumbnail",
                                new JSONObject().put("url", "https://i.ytimg.example/broadcast-" + broadcasts + ".jpg"))))
                .put("status", new JSONObject().put("lifeCycleStatus", "ready").put("privacyStatus", "public"))
                .put("contentDetails", new JSONObject().put("boundStreamId", STREAM_ID).put("enableEmbed", true)
                        .put("monitorStream", new JSONObject()));
    }

    private Object channels(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject channel = new JSONObject().put("channelId", YouTubeAccount.CHANNEL_ID)
                .put("snippet", new JSONObject().put("title", YouTubeAccount.CHANNEL_TITLE)
                        .put("thumbnails", new JSONObject().put("mediumThumbnail",
                                new JSONObject().put("url", "https://yt3.ggpht.example/test-channel.jpg"))));
        return new JSONObject().put("items", new JSONArray().put(channel));
    }

    /** By id, the broadcast's status; otherwise the account's broadcasts. */
    private Object broadcasts(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        if (r.param("id") != null) {
            return found(r.param("id")).getJSONObject("status");
        }
        return new JSONObject().put("items", new JSONArray().put(broadcast));
    }

    /** Title, description, times, privacy and stream settings are taken from what is put. */
    private Object update(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject sent = r.jsonObject();
        found(sent.optString("id"));
        JSONObject snippet = sent.optJSONObject("snippet");
        if (snippet == null || snippet.optString("title").trim().isEmpty()) {
            throw YouTubeAccount.error(400, "Bad Request", "invalidTitle", "The broadcast needs a title.");
        }
        copy(snippet, broadcast.getJSONObject("snippet"), "title", "description", "scheduledStartTime",
                "scheduledEndTime");
        copy(sent.optJSONObject("status"), broadcast.getJSONObject("status"), "privacyStatus");
        copy(sent.optJSONObject("contentDetails"), broadcast.getJSONObject("contentDetails"),
                "latencyPreference", "enableDvr", "enableEmbed");
        return broadcast;
    }

    private Object transition(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject status = found(r.param("id")).getJSONObject("status");
        status.put("lifeCycleStatus", r.param("broadcastStatus"));
        if ("complete".equals(r.param("broadcastStatus"))) {
            newBroadcast();
        }
        return status;
    }

    private Object stream(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONArray items = new JSONArray();
        if (STREAM_ID.equals(r.param("id"))) {
            items.put(new JSONObject().put("cdn", new JSONObject().put("ingestionInfo", new JSONObject()
                    .put("ingestionAddress", INGESTION_ADDRESS).put("streamName", STREAM_NAME))));
        }
        return new JSONObject().put("items", items);
    }

    /** The live video is the broadcast: nobody watches it here. */
    private Object video(StubServer.Request r) throws Exception {
        found(r.param("id"));
        return videos();
    }

    private JSONObject videos() throws JSONException {
        JSONObject snippet = new JSONObject().put("title", broadcast.getJSONObject("snippet").optString("title"))
                .put("categoryId", "20").put("tags", tags);
        JSONObject video = new JSONObject().put("id", broadcast.getString("id")).put("snippet", snippet)
                .put("channel", new JSONObject().put("concurrentViewers", "0"));
        return new JSONObject().put("items", new JSONArray().put(video));
    }

    private Object updateVideo(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject sent = r.jsonObject();
        found(sent.optString("id"));
        JSONArray sentTags = sent.getJSONObject("snippet").optJSONArray("tags");
        while (tags.length() > 0) {
            tags.remove(0);
        }
        for (int i = 0; sentTags != null && i < sentTags.length(); i++) {
            tags.put(sentTags.getString(i));
        }
        return videos();
    }

    private JSONObject found(String id) throws Exception {
        if (broadcast.getString("id").equals(id)) {
            return broadcast;
        }
        throw YouTubeAccount.error(404, "Not Found", "liveBroadcastNotFound", "The broadcast was not found.");
    }

    private static void copy(JSONObject from, JSONObject to, String... names) throws JSONException {
        for (String name : names) {
            if (from != null && from.has(name)) {
                to.put(name, from.get(name));
            }
        }
    }
}
