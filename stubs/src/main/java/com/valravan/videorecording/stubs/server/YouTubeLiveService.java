/*
 * Many calls are answered in a simpler shape than the YouTube Data API uses, and their arguments
 * are checked less closely.
 */
package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API calls that take a live on air: the test account's channel, its
 * persistent broadcast with the stream bound to it (listed, updated with what is put, moved
 * through its life cycle), the stream's ingestion point, the live video's viewers, tags and
 * uploaded thumbnail, and chat moderators. Objects carry the app's field names: a channel
 * {"channelId","snippet":{"title",
 * "description","thumbnails":{"mediumThumbnail":{"url"}}},"statistics":{"subscriberCount",
 * "hiddenSubscriberCount"}}, a broadcast {"id","snippet","status":
 * {"lifeCycleStatus","privacyStatus"},"contentDetails":{"boundStreamId",...}}, a stream
 * {"cdn":{"ingestionInfo":{"ingestionAddress","streamName"}}}, a video {"id","snippet":{"title",
 * "categoryId","tags","channelId","thumbnails","liveBroadcastContent"},"channel":{"concurrentViewers"},
 * "statistics":{"viewCount"}}. A completed broadcast is followed by a fresh one, ready for the next
 * live; each stays a video that anyone can look up by id, as does the channel. A live's viewers
 * come only from a test's own calls to {@link #watch}.
 */
public class YouTubeLiveService {
    static final String INGESTION_ADDRESS = "rtmp://a.rtmp.youtube.com/live2";
    static final String STREAM_ID = "stream-1";
    static final String STREAM_NAME = "test-stream-key";

    private JSONObject broadcast;
    private final Map<String, JSONObject> broadcasts = new HashMap<>();
    private final JSONArray tags = new JSONArray();
    /**
     * The viewers of each broadcast, by id: they count as its views, and watch until it is
     * complete (nothing here sees the stream start, so a broadcast on air may still be "ready").
     */
    private final Map<String, Integer> viewers = new HashMap<>();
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
                .route("POST", "https://www.googleapis.com/upload/youtube/v3/thumbnails/set", this::setThumbnail)
                .route("POST", YouTubeAccount.API + "/liveChat/moderators", r -> {
                    YouTubeAccount.signedIn(r);
                    // The id is built from a counter, and the request body is never read. The API
                    // requires the live chat id and the moderator's channel id.
                    return new JSONObject().put("id", "moderator-" + ++moderators);
                });
    }

    /** A viewer starts watching the account's live (its current broadcast). Only tests call this. */
    public void watch() throws JSONException {
        viewers.merge(broadcast.getString("id"), 1, Integer::sum);
    }

    /** The broadcast as the account has it now; tests read what the app sent. */
    public JSONObject getBroadcast() {
        return broadcast;
    }

    private void newBroadcast() throws JSONException {
        String id = "broadcast-" + (broadcasts.size() + 1);
        broadcast = new JSONObject().put("id", id)
                .put("snippet", new JSONObject().put("title", "").put("channelId", YouTubeAccount.CHANNEL_ID)
                        .put("liveChatId", "chat-" + id.substring("broadcast-".length()))
                        .put("thumbnails", new JSONObject().put("mediumThumbnail",
                                new JSONObject().put("url", "https://i.ytimg.example/" + id + ".jpg"))))
                .put("status", new JSONObject().put("lifeCycleStatus", "ready").put("privacyStatus", "public"))
                .put("contentDetails", new JSONObject().put("boundStreamId", STREAM_ID).put("enableEmbed", true)
                        .put("monitorStream", new JSONObject()));
        broadcasts.put(id, broadcast);
    }

    /**
     * The account's own channel ("mine") needs a sign-in; a channel by id is public. The test
     * channel is the only one held, and it can't subscribe to itself, so it has no subscribers.
     */
    private Object channels(StubServer.Request r) throws Exception {
        JSONArray items = new JSONArray();
        if (r.param("id") == null) {
            YouTubeAccount.signedIn(r);
        } else if (!YouTubeAccount.CHANNEL_ID.equals(r.param("id"))) {
            return new JSONObject().put("items", items);
        }
        JSONObject channel = new JSONObject().put("channelId", YouTubeAccount.CHANNEL_ID)
                .put("snippet", new JSONObject().put("title", YouTubeAccount.CHANNEL_TITLE).put("description", "")
                        .put("thumbnails", new JSONObject().put("mediumThumbnail",
                                new JSONObject().put("url", BackendService.TEST_CHANNEL_AVATAR))))
                .put("statistics", new JSONObject().put("subscriberCount", "0").put("hiddenSubscriberCount", false));
        return new JSONObject().put("items", items.put(channel));
    }

    /** By id, the broadcast's status; otherwise the account's broadcasts. */
    private Object broadcasts(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        if (r.param("id") != null) {
            // Given an id, this returns only the bare status object. The API returns a list of
            // broadcast resources under "items".
            return found(r.param("id")).getJSONObject("status");
        }
        return new JSONObject().put("items", new JSONArray().put(broadcast));
    }

    /** Title, description, times, privacy and stream settings are taken from what is put. */
    private Object update(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject sent = r.jsonObject();
        JSONObject broadcast = found(sent.optString("id"));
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
        // Any status is accepted, in any order, and the stream is never checked. The API refuses a
        // transition that the broadcast cannot make, or that needs an active stream.
        status.put("lifeCycleStatus", r.param("broadcastStatus"));
        if ("complete".equals(r.param("broadcastStatus")) && status == broadcast.getJSONObject("status")) {
            newBroadcast();
        }
        // Only the status comes back here. The API returns the whole broadcast.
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

    /** A live video is its broadcast, live while the broadcast is, with the viewers it holds. */
    private Object video(StubServer.Request r) throws Exception {
        // An unknown id gives a 404 here. The API's video list answers such an id with an empty
        // "items".
        return videos(found(r.param("id")));
    }

    private JSONObject videos(JSONObject broadcast) throws JSONException {
        JSONObject held = broadcast.getJSONObject("snippet");
        String state = broadcast.getJSONObject("status").getString("lifeCycleStatus");
        JSONObject snippet = new JSONObject().put("title", held.optString("title"))
                .put("categoryId", "20").put("tags", tags).put("channelId", held.get("channelId"))
                .put("thumbnails", held.get("thumbnails")).put("liveBroadcastContent",
                        "live".equals(state) ? "live" : "complete".equals(state) ? "none" : "upcoming");
        int watched = viewers.getOrDefault(broadcast.getString("id"), 0);
        JSONObject video = new JSONObject().put("id", broadcast.getString("id")).put("snippet", snippet)
                .put("channel", new JSONObject().put("concurrentViewers",
                        String.valueOf("complete".equals(state) ? 0 : watched)))
                .put("statistics", new JSONObject().put("viewCount", String.valueOf(watched)));
        return new JSONObject().put("items", new JSONArray().put(video));
    }

    private Object updateVideo(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject sent = r.jsonObject();
        JSONObject broadcast = found(sent.optString("id"));
        JSONArray sentTags = sent.getJSONObject("snippet").optJSONArray("tags");
        // The tags are one list shared by every video here, and the rest of the sent snippet is
        // ignored. The API keeps tags for each video and also updates the title and category.
        while (tags.length() > 0) {
            tags.remove(0);
        }
        for (int i = 0; sentTags != null && i < sentTags.length(); i++) {
            tags.put(sentTags.getString(i));
        }
        return videos(broadcast);
    }

    /** An image uploaded as a broadcast's thumbnail: the broadcast shows it from then on. */
    private Object setThumbnail(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        String type = r.header("Content-Type");
        if (type == null || !type.startsWith("image/")) {
            throw YouTubeAccount.error(400, "Bad Request", "mediaBodyRequired", "The request has no image.");
        }
        JSONObject broadcast = found(r.param("videoId"));
        JSONObject thumbnail = new JSONObject().put("url",
                "https://i.ytimg.example/" + broadcast.getString("id") + "/custom." + type.substring("image/".length()));
        broadcast.getJSONObject("snippet").getJSONObject("thumbnails").put("mediumThumbnail", thumbnail);
        // Only the medium size is returned here. The API's response lists every generated size.
        return new JSONObject().put("items", new JSONArray().put(new JSONObject().put("medium", thumbnail)));
    }

    private JSONObject found(String id) throws Exception {
        if (broadcasts.containsKey(id)) {
            return broadcasts.get(id);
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
