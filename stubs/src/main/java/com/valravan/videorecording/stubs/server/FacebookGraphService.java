package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook Graph API (graph.facebook.com): the calls of the app's live platform,
 * for the fixed test account that the app's Facebook sign-in stand-in grants. Pages and groups
 * are posted to it (POST /me/accounts, POST /me/groups); live videos are created, read, updated
 * and ended as the app asks, and comments are posted to them. A call with another token than the
 * account's or a page's answers the Graph API's error 190. State lives in memory for as long as
 * the server runs.
 */
public class FacebookGraphService {
    static final String GRAPH = "https://graph.facebook.com";
    /** The token that the app's sign-in stand-in grants. */
    public static final String TEST_TOKEN = "test-facebook-token";
    static final String TEST_USER_ID = "1000";

    /** Every object by id: the user, pages, groups, live videos and their videos. */
    private final Map<String, JSONObject> objects = new HashMap<>();
    private final Map<String, JSONArray> comments = new HashMap<>();
    private int nextId = 2000;

    public FacebookGraphService(StubServer server) {
        try {
            objects.put(TEST_USER_ID, new JSONObject().put("id", TEST_USER_ID).put("name", "Test User")
                    .put("picture", picture(TEST_USER_ID)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.route("GET", GRAPH + "/me", r -> object(r, "me"))
                .route("GET", GRAPH + "/me/picture", r -> {
                    checkToken(r);
                    // In this stub, every call answers the picture's JSON with its url, whereas
                    // the Graph API answers this edge with a 302 redirect to the image itself
                    // unless redirect=false is passed.
                    return objects.get(TEST_USER_ID).get("picture");
                })
                // The test account's picture: a blue square.
                .route("GET", GRAPH + "/" + TEST_USER_ID + "/picture.jpg", r -> StubServer.picture(0x3B5998))
                .route("GET", GRAPH + "/me/accounts", r -> list(r, "page", null))
                .route("POST", GRAPH + "/me/accounts", r -> create(r, "page"))
                .route("POST", GRAPH + "/me/groups", r -> create(r, "group"))
                .route("GET", GRAPH + "/search", r -> list(r, r.param("type"), r.param("q")))
                .route("GET", GRAPH + "/*", r -> object(r, segment(r, 1)))
                .route("POST", GRAPH + "/*", this::update)
                .route("POST", GRAPH + "/*/live_videos", this::createLive)
                .route("POST", GRAPH + "/*/members", this::join)
                .route("GET", GRAPH + "/*/comments", this::comments)
                .route("POST", GRAPH + "/*/comments", r -> {
                    checkToken(r);
                    JSONArray list = comments.get(segment(r, 1));
                    if (list == null) {
                        throw error(100, "Unsupported post request");
                    }
                    list.put(new JSONObject().put("id", String.valueOf(nextId++))
                            .put("message", r.param("message"))
                            .put("from", new JSONObject().put("id", TEST_USER_ID).put("name",
                                    r.param("from") != null ? r.param("from") : "Test User")));
                    return new JSONObject().put("success", true);
                });
    }

    private static String segment(StubServer.Request r, int index) {
        return r.path.split("/")[index + 1];
    }

    private static JSONObject picture(String id) throws JSONException {
        return new JSONObject().put("data", new JSONObject()
                .put("url", "https://graph.facebook.com/" + id + "/picture.jpg"));
    }

    /** The Graph API's error answer; the app reads its code. */
    private static StubServer.Answer error(int code, String message) throws JSONException {
        // Every error here has type OAuthException; the Graph API uses that type for token errors
        // such as 190, but other types, such as GraphMethodException, for a missing object or
        // unsupported request under code 100.
        return new StubServer.Answer(new JSONObject().put("error", new JSONObject()
                .put("message", message).put("type", "OAuthException").put("code", code)));
    }

    /** The token of the call: the account's or one of its pages'; anything else is error 190. */
    private String checkToken(StubServer.Request r) throws JSONException, StubServer.Answer {
        String token = r.param("access_token");
        if (TEST_TOKEN.equals(token)) {
            return token;
        }
        for (JSONObject object : objects.values()) {
            if ("page".equals(object.optString("type")) && object.optString("access_token").equals(token)) {
                return token;
            }
        }
        throw error(190, "Invalid OAuth access token.");
    }

    private JSONObject object(StubServer.Request r, String id) throws JSONException, StubServer.Answer {
        checkToken(r);
        // Every stored field comes back, a page's access_token and the picture included, and a
        // fields parameter is ignored; the Graph API answers an object with id and name by
        // default, and otherwise only the fields that fields names.
        JSONObject object = objects.get("me".equals(id) ? TEST_USER_ID : id);
        if (object == null) {
            throw error(100, "Object with ID '" + id + "' does not exist");
        }
        return object;
    }

    /** Pages, or groups whose name holds query. */
    private JSONObject list(StubServer.Request r, String type, String query) throws JSONException,
            StubServer.Answer {
        checkToken(r);
        JSONArray data = new JSONArray();
        for (JSONObject object : objects.values()) {
            if (object.optString("type").equals(type) && (query == null
                    || object.optString("name").toLowerCase().contains(query.toLowerCase()))) {
                data.put(object);
            }
        }
        return new JSONObject().put("data", data);
    }

    /** A page (with a token of its own) or a group of the account, from the posted fields. */
    private JSONObject create(StubServer.Request r, String type) throws JSONException, StubServer.Answer {
        checkToken(r);
        String id = String.valueOf(nextId++);
        JSONObject object = new JSONObject().put("id", id).put("type", type).put("picture", picture(id));
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (!param.getKey().equals("access_token")) {
                object.put(param.getKey(), param.getValue());
            }
        }
        if (type.equals("page")) {
            object.put("access_token", "page-token-" + id);
        }
        objects.put(id, object);
        return new JSONObject().put("id", id);
    }

    /** A live video on the timeline, a page or a group, with its stream url and video. */
    private JSONObject createLive(StubServer.Request r) throws JSONException, StubServer.Answer {
        checkToken(r);
        String owner = segment(r, 1);
        JSONObject target = objects.get("me".equals(owner) ? TEST_USER_ID : owner);
        if (target == null) {
            throw error(100, "Unsupported post request");
        }
        String id = String.valueOf(nextId++);
        String videoId = String.valueOf(nextId++);
        JSONObject live = new JSONObject().put("id", id)
                .put("stream_url", "rtmp://live-api.facebook.com:80/rtmp/" + id + "?s_key=" + videoId)
                .put("status", r.param("status"))
                .put("title", r.param("title"))
                .put("privacy", r.param("privacy"))
                .put("live_views", 0)
                .put("permalink_url", "/" + target.getString("id") + "/videos/" + videoId + "/");
        objects.put(id, live);
        objects.put(videoId, new JSONObject().put("id", videoId).put("picture",
                "https://graph.facebook.com/" + videoId + "/picture.jpg"));
        comments.put(id, new JSONArray());
        return new JSONObject().put("id", id).put("stream_url", live.getString("stream_url"));
    }

    /** Sets the posted fields of an object; end_live_video ends a live. */
    private JSONObject update(StubServer.Request r) throws JSONException, StubServer.Answer {
        JSONObject object = object(r, segment(r, 1));
        for (Map.Entry<String, String> param : r.params.entrySet()) {
            if (param.getKey().equals("end_live_video")) {
                object.put("status", "VOD");
            } else if (!param.getKey().equals("access_token")) {
                object.put(param.getKey(), param.getValue());
            }
        }
        return new JSONObject().put("success", true);
    }

    /** Joining a group that exists succeeds unless the group was posted as SECRET. */
    private JSONObject join(StubServer.Request r) throws JSONException, StubServer.Answer {
        JSONObject group = object(r, segment(r, 1));
        return new JSONObject().put("success", !"SECRET".equals(group.optString("privacy")));
    }

    /** The comments after the "after" cursor (an index), with the cursor of the last one. */
    private JSONObject comments(StubServer.Request r) throws JSONException, StubServer.Answer {
        checkToken(r);
        JSONArray list = comments.get(segment(r, 1));
        if (list == null) {
            throw error(100, "Unsupported get request");
        }
        // Cursors here are plain indexes, and all comments after one come back in a single page;
        // the Graph API gives opaque cursor strings and caps a page at 25 items unless limit asks
        // for another size.
        int from = r.param("after") == null ? 0 : Integer.parseInt(r.param("after"));
        JSONArray data = new JSONArray();
        for (int i = from; i < list.length(); i++) {
            data.put(list.get(i));
        }
        return new JSONObject().put("data", data).put("paging", new JSONObject()
                .put("cursors", new JSONObject().put("after", String.valueOf(list.length()))));
    }
}
