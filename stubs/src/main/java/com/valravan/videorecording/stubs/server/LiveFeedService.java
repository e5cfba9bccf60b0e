package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's live feed (api.recorder.example/v2/lvportal): the lives that the
 * app reports when it starts and stops one, listed back by game and language, live ones first,
 * newest first; a channel's lives with its details; and the games that have lives, named from
 * the backend's game list.
 */
public class LiveFeedService {

    static final String LVPORTAL = BackendService.PORTAL + "/v2/lvportal";

    /** The reported lives by video id, in the order they started. */
    private final Map<String, JSONObject> lives = new LinkedHashMap<>();

    public LiveFeedService(StubServer server) {
        server.route("POST", LVPORTAL + "/start.do", this::start)
                .route("POST", LVPORTAL + "/stop.do", this::stop)
                .route("GET", LVPORTAL + "/listGames.do", this::listGames)
                .route("GET", LVPORTAL + "/listLives.do", this::listLives)
                .route("GET", LVPORTAL + "/liveHistory.do", this::liveHistory);
    }

    private Object start(StubServer.Request r) throws JSONException {
        JSONObject live = r.jsonObject();
        live.put("living", 1);
        live.put("gameId", gameId(live));
        live.put("gameName", gameName(live.getLong("gameId")));
        lives.remove(live.optString("videoId"));
        lives.put(live.optString("videoId"), live);
        return StubServer.ok();
    }

    private Object stop(StubServer.Request r) throws JSONException {
        JSONObject stop = r.jsonObject();
        JSONObject live = lives.get(stop.optString("videoId"));
        if (live != null) {
            live.put("living", 0);
            live.put("subscribeCount", stop.optLong("subscribeCount", live.optLong("subscribeCount")));
            live.put("subscribeHide", stop.optInt("subscribeHide", live.optInt("subscribeHide")));
        }
        return StubServer.ok();
    }

    private Object listGames(StubServer.Request r) throws JSONException {
        Map<Long, JSONObject> games = new LinkedHashMap<>();
        for (JSONObject live : lives.values()) {
            long id = live.getLong("gameId");
            if (live.optString("locale").equals(r.param("lang")) && !games.containsKey(id)) {
                games.put(id, new JSONObject().put("id", id).put("name", live.getString("gameName"))
                        .put("mark", "").put("order", games.size()));
            }
        }
        return new JSONArray(games.values());
    }

    private Object listLives(StubServer.Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject live : lives.values()) {
            if (live.optString("locale").equals(r.param("lang"))
                    && String.valueOf(live.getLong("gameId")).equals(r.param("gameId"))) {
                found.add(0, live);
            }
        }
        // Live ones first; the sort keeps the newest-first order within each group.
        found.sort((a, b) -> b.optInt("living") - a.optInt("living"));
        return new JSONArray(page(found, r));
    }

    /** The channel's details from its latest live, and a page of its lives, newest first. */
    private Object liveHistory(StubServer.Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject live : lives.values()) {
            if (live.optString("channelId").equals(r.param("channelId"))) {
                found.add(0, live);
            }
        }
        if (found.isEmpty()) {
            return StubServer.fail(404, "no such channel");
        }
        JSONObject latest = found.get(0);
        JSONObject channel = new JSONObject();
        for (String key : new String[]{"channelId", "channelName", "channelAvatarUrl", "subscribeHide",
                "subscribeCount", "gameId", "gameName"}) {
            channel.put(key, latest.opt(key));
        }
        return channel.put("list", new JSONArray(page(found, r)));
    }

    private static List<JSONObject> page(List<JSONObject> all, StubServer.Request r) {
        int size = Integer.parseInt(r.param("pageSize"));
        int from = Math.min((Integer.parseInt(r.param("pageNumber")) - 1) * size, all.size());
        return all.subList(Math.max(from, 0), Math.min(from + size, all.size()));
    }

    /** A live reports its game's id as text; one that names no game counts as game 0. */
    private static long gameId(JSONObject live) {
        try {
            return Long.parseLong(live.optString("gameId"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String gameName(long id) {
        for (String[] game : BackendService.GAMES) {
            if (game[0].equals(String.valueOf(id))) {
                return game[1];
            }
        }
        return "";
    }
}
