/*
 * Answers the app's Twitch calls from memory, where a channel update sets the title and game that
 * the later channel and stream reads give back.
 */
package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Twitch's web services as the app's TwitchApi and TwitchLoginActivity call them: the
 * OAuth authorize page, the kraken channel, ingest, channel update, stream and game search calls,
 * and the chat room's recent messages. State lives in memory for as long as the server runs.
 *
 * Sign-in is a plain stand-in: the authorize page grants the one fixed test account's token,
 * never a real one, by sending the browser on to the app's redirect address with that token. The
 * channel's viewers and chat come only from a test's own calls to {@link #watch} and {@link #say}.
 */
public class TwitchService {
    /** The token of the fixed test account, and its channel. */
    public static final String TEST_TOKEN = "test-twitch-token";
    public static final String TEST_CHANNEL_ID = "10001";
    public static final String TEST_LOGIN = "teststreamer";

    static final String KRAKEN = "https://api.twitch.tv/kraken";
    /** The test account's picture, served here: a purple square. */
    static final String TEST_LOGO = "https://static.twitch.example/user/" + TEST_LOGIN + ".png";

    /** The games that the category search looks through. */
    private static final String[] GAMES = {
            "Minecraft", "PUBG Mobile", "Free Fire", "Clash Royale", "Mobile Legends", "Roblox",
            "Among Us", "Call of Duty Mobile"
    };

    private String status = "";
    private String game = "";
    /** Set once the channel was updated for a live, when its stream is reported. */
    private boolean live;
    private int viewers;
    private final List<String> messages = new ArrayList<>();

    public TwitchService(StubServer server) {
        // Redirects at once with the fixed token, with no sign-in page and no check of the client
        // or redirect address, unlike Twitch, which shows a sign-in and consent page and redirects
        // only to an address registered for the client.
        server.route("GET", "https://id.twitch.tv/oauth2/authorize", r -> {
            throw new StubServer.Redirect(r.param("redirect_uri") + "#access_token=" + TEST_TOKEN
                    + "&scope=" + java.net.URLEncoder.encode(String.valueOf(r.param("scope")), "UTF-8")
                    + "&token_type=bearer");
        })
                .route("GET", KRAKEN + "/channel", this::channel)
                .route("GET", KRAKEN + "/ingests", r -> new JSONObject().put("ingests",
                        new JSONArray().put(new JSONObject().put("availability", 1)
                                .put("url_template", "rtmp://live.twitch.tv/app/{stream_key}"))))
                .route("PUT", KRAKEN + "/channels/" + TEST_CHANNEL_ID, this::updateChannel)
                .route("GET", KRAKEN + "/streams/" + TEST_CHANNEL_ID, r -> new JSONObject()
                        .put("stream", live ? new JSONObject().put("viewers", viewers)
                                .put("game", game) : JSONObject.NULL))
                .route("GET", "https://tmi.twitch.tv/api/rooms/" + TEST_CHANNEL_ID
                        + "/recent_messages", r -> new JSONObject().put("messages", new JSONArray(messages)))
                .route("GET", KRAKEN + "/search/games", this::searchGames)
                .route("GET", TEST_LOGO, r -> StubServer.picture(0x6441A5));
    }

    /** A viewer joins the channel's stream. Only tests call this. */
    public void watch() {
        viewers++;
    }

    /** A viewer writes in the channel's chat, sent now. Only tests call this. */
    public void say(String name, String text) {
        messages.add("@badges=;color=;display-name=" + name + ";sent-ts=" + System.currentTimeMillis()
                + ";user-type= :" + name.toLowerCase() + "!" + name.toLowerCase() + "@"
                + name.toLowerCase() + ".tmi.twitch.tv PRIVMSG #" + TEST_LOGIN + " :" + text);
    }

    /** The channel as it stands, with the title and game last put. */
    public String getStatus() {
        return status;
    }

    public String getGame() {
        return game;
    }

    /** Kraken answers a missing or unknown token with 401. */
    private static void authorize(StubServer.Request r) throws StubServer.HttpError {
        if (!("OAuth " + TEST_TOKEN).equals(r.header("authorization"))) {
            throw new StubServer.HttpError(401, "Unauthorized");
        }
    }

    private Object channel(StubServer.Request r) throws Exception {
        authorize(r);
        return new JSONObject().put("_id", TEST_CHANNEL_ID)
                .put("display_name", "Test Streamer")
                .put("name", TEST_LOGIN)
                .put("email", "streamer@example.org")
                .put("logo", TEST_LOGO)
                .put("url", "https://www.twitch.tv/" + TEST_LOGIN)
                .put("stream_key", "live_" + TEST_CHANNEL_ID + "_test")
                .put("status", status)
                .put("game", game);
    }

    private Object updateChannel(StubServer.Request r) throws Exception {
        authorize(r);
        JSONObject channel = r.jsonObject().getJSONObject("channel");
        status = channel.optString("status");
        game = channel.optString("game");
        live = true;
        return channel(r);
    }

    private Object searchGames(StubServer.Request r) throws JSONException {
        String query = r.param("query") == null ? "" : r.param("query").toLowerCase();
        JSONArray games = new JSONArray();
        for (String name : GAMES) {
            if (name.toLowerCase().contains(query)) {
                games.put(new JSONObject().put("name", name).put("box", new JSONObject()
                        .put("medium", "https://static.twitch.example/boxart/" + name.replace(" ", "_") + ".jpg")));
            }
        }
        return new JSONObject().put("games", games);
    }
}
