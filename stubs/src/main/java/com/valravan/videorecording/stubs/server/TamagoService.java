/*
 * Serves the app's Tamago calls from memory: each token renewal and each live opening bumps one
 * shared counter, so stream keys and renewed tokens get rising numbers, and opening a live empties
 * the comments that a test posted before.
 */
package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Tamago's live service as the app's TamagoApi calls it: the signed-in user and room,
 * opening a live, the game categories, renewing a token and the live's comments. State lives in
 * memory for as long as the server runs.
 *
 * Sign-in is a plain stand-in (the app's TamagoLoginManager): it grants one fixed test account's
 * token, {@link #TEST_TOKEN}, which this service knows, with {@link #TEST_REFRESH_TOKEN} to renew
 * it. The comments come only from a test's own calls to {@link #comment}.
 */
public class TamagoService {
    public static final String TEST_TOKEN = "test-tamago-token";
    public static final String TEST_REFRESH_TOKEN = "test-tamago-refresh";
    public static final String TEST_ROOM = "https://www.tamago.example/room/20001";

    static final String API = "https://api.tamago.example/v1";
    /** The test account's picture, served here: an orange square. */
    static final String TEST_AVATAR = "https://www.tamago.example/avatar/20001.png";

    /** The game categories a live is filed under, by id. */
    private static final String[] CATEGORIES = {"Mobile Legends", "PUBG Mobile", "Free Fire",
            "Minecraft", "Call of Duty Mobile", "Arena of Valor", "Clash Royale", "Roblox",
            "Chatting"};

    private final Set<String> tokens = new HashSet<>();
    private String refreshToken = TEST_REFRESH_TOKEN;
    private int tokenCount;
    private String title;
    private String gameId;
    private String streamKey;
    private final List<JSONObject> comments = new ArrayList<>();

    public TamagoService(StubServer server) {
        tokens.add(TEST_TOKEN);
        server.route("GET", API + "/user/me", r -> {
            authorize(r);
            return new JSONObject().put("uid", "20001").put("username", "Test Tamago")
                    .put("avatar", TEST_AVATAR).put("room_url", TEST_ROOM);
        })
                .route("POST", API + "/live/stream", r -> {
                    authorize(r);
                    title = r.param("title");
                    gameId = r.param("gid");
                    streamKey = "tmg_20001_" + (++tokenCount);
                    comments.clear();
                    return new JSONObject().put("stream_url", "rtmp://live.tamago.example/live/" + streamKey);
                })
                .route("GET", API + "/live/categories", r -> {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < CATEGORIES.length; i++) {
                        list.put(new JSONObject().put("gid", i + 1).put("name", CATEGORIES[i]));
                    }
                    return list;
                })
                .route("POST", API + "/oauth/token", r -> {
                    if (!"refresh_token".equals(r.param("grant_type"))
                            || !refreshToken.equals(r.param("refresh_token"))) {
                        throw new StubServer.HttpError(401, "Unauthorized");
                    }
                    String token = "tamago-token-" + (++tokenCount);
                    tokens.add(token);
                    refreshToken = "tamago-refresh-" + tokenCount;
                    return new JSONObject().put("access_token", token).put("expires_in", 3600)
                            .put("refresh_token", refreshToken)
                            .put("issued_at", System.currentTimeMillis());
                })
                .route("GET", API + "/live/comments", r -> {
                    authorize(r);
                    JSONArray list = new JSONArray();
                    if (TEST_ROOM.equals(r.param("room_url"))) {
                        for (JSONObject comment : comments) {
                            list.put(comment);
                        }
                    }
                    return list;
                })
                .route("GET", TEST_AVATAR, r -> StubServer.picture(0xF5A623));
    }

    /** A viewer comments on the live, now. Only tests call this. */
    public void comment(String name, String text) throws Exception {
        comments.add(new JSONObject().put("username", name).put("content", text)
                .put("ts", System.currentTimeMillis()));
    }

    /** The live as last opened: its title and game category id. */
    public String getTitle() {
        return title;
    }

    public String getGameId() {
        return gameId;
    }

    private void authorize(StubServer.Request r) throws StubServer.HttpError {
        String header = r.header("authorization");
        if (header == null || !header.startsWith("Bearer ") || !tokens.contains(header.substring(7))) {
            throw new StubServer.HttpError(401, "Unauthorized");
        }
    }
}
