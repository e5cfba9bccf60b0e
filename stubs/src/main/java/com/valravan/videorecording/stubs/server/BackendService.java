package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own backend (backend.example and the api.recorder.example portal): the
 * user and session calls, the donation settings, the chat robot, multi-platform live and the VIP
 * (vportal) application, as the app's UserApi, DonateApi, MultiLiveApi and VportalApi call them.
 * A viewer's donation, posted to a channel's donation address, is kept for the channel's rank and
 * pushed to the channel's chat ({@link ChatService}). State lives in memory for as long as the
 * server runs.
 *
 * Google sign-in is a plain stand-in: it grants one fixed test account and token, never a real
 * one. A VIP application stays pending; only a test's own call to {@link #grantVip} grants it.
 */
public class BackendService {
    /** The one account that the sign-in stand-in grants. */
    public static final String TEST_OPEN_ID = "test-open-id";
    public static final String TEST_CHANNEL_ID = "UC-test-channel";
    /** The test account's picture, which its channel shows too: served here, a red square. */
    static final String TEST_CHANNEL_AVATAR = "https://yt3.ggpht.example/test-channel.jpg";

    static final String BACKEND = "https://backend.example";
    static final String PORTAL = "https://api.recorder.example";

    /** VIP levels as the app reads them: 1 none, 2 applied and pending, 3 granted. */
    static final int VIP_NONE = 1;
    static final int VIP_PENDING = 2;
    static final int VIP_GRANTED = 3;

    /** A user of the backend, known by the channel that signed in. */
    static class User {
        String channelId;
        String channelTitle;
        String openId;
        String email;
        int donatable;
        long minRewardAmount;
        JSONObject robot = new JSONObject();
        Map<Long, JSONObject> replies = new LinkedHashMap<>();
        List<String> payments = new ArrayList<>();
        List<JSONObject> donations = new ArrayList<>();
        String liveToken;
        JSONArray platforms = new JSONArray();
        boolean multiLive;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> vipLevels = new HashMap<>();
    private final Map<String, List<String>> subscribers = new HashMap<>();
    private final ChatService chat;
    private long nextReplyId = 1;
    private int tokenCount;

    /** The games that the live category search looks through. */
    static final String[][] GAMES = {
            {"1", "Minecraft"}, {"2", "PUBG Mobile"}, {"3", "Free Fire"}, {"4", "Clash Royale"},
            {"5", "Mobile Legends"}, {"6", "Roblox"}, {"7", "Among Us"}, {"8", "Call of Duty Mobile"}
    };

    public BackendService(StubServer server) {
        chat = new ChatService(server);
        server.route("POST", BACKEND + "/user/login", this::login)
                .route("POST", BACKEND + "/user/logout", r -> {
                    sessions.remove(r.header("bduss"));
                    return StubServer.ok();
                })
                .route("GET", BACKEND + "/identity/google/login", this::googleLogin)
                .route("GET", BACKEND + "/identity/google/refreshToken", this::refreshToken)
                .route("POST", BACKEND + "/user/update", this::update)
                .route("GET", BACKEND + "/user/unbindPaypal", r -> {
                    User user = session(r);
                    user.email = null;
                    user.donatable = 0;
                    return StubServer.ok();
                })
                .route("GET", BACKEND + "/user/checkUserEmail", r -> StubServer.ok()
                        .put("status", new JSONObject().put("donated", findByEmail(r.param("email")) != null)))
                .route("GET", BACKEND + "/user/donatable", this::donatable)
                .route("GET", BACKEND + "/user/donateScope", r -> StubServer.ok().put("scope",
                        new JSONObject().put("minRewardScopeLeft", 1).put("minRewardScopeRight", 500)))
                .route("GET", BACKEND + "/user/checkDonateAvailable", r -> StubServer.ok()
                        .put("config", new JSONObject().put("enabled", true)))
                .route("POST", BACKEND + "/payment/report", r -> {
                    session(r).payments.add(r.param("smid"));
                    return StubServer.ok();
                })
                .route("GET", BACKEND + "/payment/getDonateRank", this::donateRank)
                .route("POST", BACKEND + "/donate", this::donate)
                .route("GET", BACKEND + "/dgaming/getUserGiftInfo", r -> StubServer.ok()
                        .put("money", new JSONObject().put("amount", 0)))
                .route("GET", BACKEND + "/user/getSubcribeCount", r -> StubServer.ok()
                        .put("type", new JSONObject().put("count",
                                subscribersOf(r.param("channelId")).size())))
                .route("GET", BACKEND + "/v2/robot/getRobotSettings", this::robotSettings)
                .route("POST", BACKEND + "/v2/robot/updateRobotSettings", r -> {
                    session(r).robot = r.jsonObject();
                    return StubServer.ok();
                })
                .route("POST", BACKEND + "/v2/robot/updateCustomReplyItem", this::updateReply)
                .route("POST", BACKEND + "/v2/robot/delCustomReplyItem", r -> {
                    session(r).replies.remove(Long.parseLong(r.param("id")));
                    return StubServer.ok();
                })
                .route("POST", BACKEND + "/robot/sendSubscriptionMessage", this::subscriptionMessage)
                .route("GET", BACKEND + "/live/url", r -> {
                    User user = session(r);
                    if (user.liveToken == null) {
                        // The forward address that the app publishes its one stream to.
                        user.liveToken = "rtmp://" + r.header("host") + "/multi/" + UUID.randomUUID();
                    }
                    return StubServer.ok().put("token", user.liveToken);
                })
                .route("POST", BACKEND + "/live/multi/update", r -> {
                    session(r).platforms = r.jsonArray();
                    return StubServer.ok();
                })
                .route("POST", BACKEND + "/live/multi/start", this::startMulti)
                .route("POST", BACKEND + "/live/multi/stop", r -> {
                    session(r).multiLive = false;
                    return StubServer.ok();
                })
                .route("GET", BACKEND + "/live/multi/status", this::multiStatus)
                .route("GET", PORTAL + "/vportal/searchGames.do", this::searchGames)
                .route("GET", PORTAL + "/vportal/status.do", r -> StubServer.ok().put("stats",
                        new JSONObject().put("level", vipLevel(r.param("channelId")))
                                .put("lastSeenTime", System.currentTimeMillis())))
                .route("POST", PORTAL + "/vportal/commit.do", this::applyVip)
                .route("GET", TEST_CHANNEL_AVATAR, r -> StubServer.picture(0xCC3333));
    }

    /**
     * Grants VIP to a channel. Only tests call this: no call of the app can.
     */
    public void grantVip(String channelId) {
        vipLevels.put(channelId, VIP_GRANTED);
    }

    private Object login(StubServer.Request r) throws JSONException {
        // A Facebook sign-in has no channel: its user is known by the token it sends as openId.
        String channelId = r.param("channelId") != null ? r.param("channelId") : r.param("openId");
        User user = users.get(channelId);
        if (user == null) {
            user = new User();
            user.channelId = channelId;
            users.put(channelId, user);
        }
        user.channelTitle = r.param("channelTitle");
        user.openId = r.param("openId");
        String bduss = UUID.randomUUID().toString();
        sessions.put(bduss, channelId);
        return StubServer.ok().put("login", new JSONObject()
                .put("bduss", bduss)
                .put("messageRobotEnabled", user.robot.optBoolean("enabled"))
                .put("userInfo", account(user)));
    }

    /** Sign-in stand-in: any code signs the fixed test account in. */
    private Object googleLogin(StubServer.Request r) throws JSONException {
        String bduss = UUID.randomUUID().toString();
        testUser();
        sessions.put(bduss, TEST_OPEN_ID);
        return StubServer.ok().put("payInfo", token(bduss).put("verified", true).put("bound", true)
                .put("email", TEST_OPEN_ID).put("name", "Test User")
                .put("profile", new JSONObject().put("accountId", TEST_OPEN_ID)
                        .put("channelId", TEST_CHANNEL_ID).put("channelTitle", "Test Channel"))
                .put("bank", new JSONObject().put("accountUnit", TEST_CHANNEL_AVATAR)));
    }

    /**
     * Only the test account may refresh; any other openId gets the refusal that sends the user
     * back to authorising.
     */
    private Object refreshToken(StubServer.Request r) throws Exception {
        if (!TEST_OPEN_ID.equals(r.param("openId"))) {
            throw new StubServer.HttpError(403, "The user didn't authorize sever to refresh token");
        }
        String bduss = UUID.randomUUID().toString();
        testUser();
        sessions.put(bduss, TEST_OPEN_ID);
        return StubServer.ok().put("payInfo", token(bduss).put("email", TEST_OPEN_ID));
    }

    /** The test account, made on its first sign-in or refresh, whichever reaches this server first. */
    private void testUser() {
        if (!users.containsKey(TEST_OPEN_ID)) {
            User user = new User();
            user.channelId = TEST_CHANNEL_ID;
            user.openId = TEST_OPEN_ID;
            users.put(TEST_OPEN_ID, user);
        }
    }

    /** A fresh access token (status), the session (account) and when the token ends. */
    private JSONObject token(String bduss) throws JSONException {
        return new JSONObject().put("status", "test-access-token-" + (++tokenCount))
                .put("account", bduss)
                .put("expireTime", System.currentTimeMillis() + 3600_000L);
    }

    /** Each update call sends one field; the others keep their values. */
    private Object update(StubServer.Request r) throws Exception {
        User user = session(r);
        if (r.param("email") != null) {
            // Binding the PayPal account switches donations on: the answer gives the donation
            // address (the app has no call of its own that switches them on).
            user.email = r.param("email");
            user.donatable = 1;
        }
        if (r.param("donatable") != null) {
            user.donatable = Integer.parseInt(r.param("donatable"));
        }
        if (r.param("minRewardAmountFloat") != null) {
            user.minRewardAmount = Long.parseLong(r.param("minRewardAmountFloat"));
        }
        return StubServer.ok().put("account", account(user));
    }

    private JSONObject account(User user) throws JSONException {
        return new JSONObject().put("userId", user.channelId)
                .put("accountType", "paypal")
                .put("email", user.email)
                .put("enabled", user.email != null ? 1 : 0)
                .put("minRewardAmount", user.minRewardAmount)
                .put("donateUrl", donateUrl(user));
    }

    /** A channel takes donations while it has them on (binding an email does) and an email bound. */
    private static String donateUrl(User user) {
        if (user.donatable != 1 || user.email == null) {
            return null;
        }
        return "https://backend.example/donate?channelId=" + user.channelId;
    }

    private Object donatable(StubServer.Request r) throws JSONException {
        User user = findByChannel(r.param("channelId"));
        JSONObject result = new JSONObject().put("donate", user == null ? 0 : user.donatable);
        if (user != null) {
            result.put("url", donateUrl(user));
        }
        return StubServer.ok().put("result", result);
    }

    /**
     * A viewer's donation on the channel's donation address (name, amount): kept for the rank and
     * pushed to the channel's chat as the app reads a donation (a LiveGoalInfo of type 0).
     */
    private Object donate(StubServer.Request r) throws Exception {
        User user = findByChannel(r.param("channelId"));
        if (user == null || donateUrl(user) == null) {
            return StubServer.fail(403, "donation off");
        }
        JSONObject donation = new JSONObject().put("name", r.param("name"))
                .put("amount", Double.parseDouble(r.param("amount"))).put("type", 0);
        user.donations.add(donation);
        chat.post(user.channelId, new JSONObject().put("type", "donation")
                .put("content", donation.toString()));
        return StubServer.ok();
    }

    /** The signed-in channel's donations, largest first. */
    private Object donateRank(StubServer.Request r) throws Exception {
        List<JSONObject> rank = new ArrayList<>(session(r).donations);
        rank.sort((a, b) -> Double.compare(b.optDouble("amount"), a.optDouble("amount")));
        return StubServer.ok().put("rewards", new JSONArray(rank));
    }

    private User findByChannel(String channelId) {
        for (User user : users.values()) {
            if (channelId != null && channelId.equals(user.channelId)) {
                return user;
            }
        }
        return null;
    }

    private User findByEmail(String email) {
        for (User user : users.values()) {
            if (email != null && email.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    /** The robot settings as posted, in the shape that the app reads them back. */
    private Object robotSettings(StubServer.Request r) throws Exception {
        User user = session(r);
        JSONObject robot = user.robot;
        JSONObject interval = robot.optJSONObject("intervalConfig");
        JSONArray items = new JSONArray();
        for (JSONObject item : user.replies.values()) {
            items.put(item);
        }
        return StubServer.ok().put("info", new JSONObject()
                .put("active", robot.optBoolean("enabled"))
                .put("status", new JSONObject().put("valid", flag(robot, "robotFlag")))
                .put("flagInfo", new JSONObject().put("flag", flag(robot, "customReplyFlag")))
                .put("timing", new JSONObject()
                        .put("enabled", interval != null && interval.optBoolean("enabled"))
                        .put("duration", interval == null ? 600000L : interval.optLong("intervalMillis")))
                .put("list", new JSONObject().put("items", items)));
    }

    private static boolean flag(JSONObject robot, String name) {
        JSONObject flag = robot.optJSONObject(name);
        return flag != null && flag.optBoolean("enabled");
    }

    /** A reply without an id is new and gets one; one with an id replaces the old one. */
    private Object updateReply(StubServer.Request r) throws Exception {
        User user = session(r);
        JSONObject item = r.jsonObject();
        long id = item.optLong("itemId");
        if (id == 0) {
            id = nextReplyId++;
            item.put("itemId", id);
        }
        user.replies.put(id, item);
        return StubServer.ok();
    }

    /**
     * Keeps the channels that subscribed to channelId, for the subscriber count. Each comes as the
     * app's ChannelInfo, {"name":...,"channelId":...}; the pair tells one subscriber from another.
     */
    private Object subscriptionMessage(StubServer.Request r) throws JSONException {
        List<String> list = subscribersOf(r.param("channelId"));
        JSONArray channels = r.jsonArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            String id = channel.optString("name") + "\n" + channel.optString("channelId");
            if (!list.contains(id)) {
                list.add(id);
            }
        }
        return StubServer.ok();
    }

    private List<String> subscribersOf(String channelId) {
        List<String> list = subscribers.get(channelId);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(channelId, list);
        }
        return list;
    }

    /** Starting gives back the forward address of each platform that was set. */
    private Object startMulti(StubServer.Request r) throws Exception {
        User user = session(r);
        user.multiLive = true;
        JSONArray urls = new JSONArray();
        for (int i = 0; i < user.platforms.length(); i++) {
            urls.put(user.platforms.getJSONObject(i).optString("value"));
        }
        return StubServer.ok().put("urls", urls);
    }

    /** Status 1 is forwarding, 0 stopped. */
    private Object multiStatus(StubServer.Request r) throws Exception {
        User user = session(r);
        JSONArray statuses = new JSONArray();
        for (int i = 0; i < user.platforms.length(); i++) {
            statuses.put(new JSONObject()
                    .put("forwardUrl", user.platforms.getJSONObject(i).optString("value"))
                    .put("status", user.multiLive ? 1 : 0));
        }
        return StubServer.ok().put("statuses", statuses);
    }

    /** Games whose name holds the query, without case. */
    private Object searchGames(StubServer.Request r) throws JSONException {
        String query = r.param("query") == null ? "" : r.param("query").toLowerCase();
        JSONArray members = new JSONArray();
        for (String[] game : GAMES) {
            if (game[1].toLowerCase().contains(query)) {
                members.put(new JSONObject().put("id", game[0]).put("nickname", game[1]));
            }
        }
        return StubServer.ok().put("members", members);
    }

    /** An application makes the channel's VIP pending; it is never granted from here. */
    private Object applyVip(StubServer.Request r) throws JSONException {
        String channelId = r.param("channelId");
        if (vipLevel(channelId) != VIP_GRANTED) {
            vipLevels.put(channelId, VIP_PENDING);
        }
        return StubServer.ok();
    }

    private int vipLevel(String channelId) {
        Integer level = vipLevels.get(channelId);
        return level == null ? VIP_NONE : level;
    }

    /**
     * The signed-in user of the call's bduss header. An unknown one is answered with the app's
     * "bad bduss", which its requests meet by signing in again and retrying once.
     */
    private User session(StubServer.Request r) throws Exception {
        String channelId = sessions.get(r.header("bduss"));
        if (channelId == null) {
            throw new StubServer.Answer(StubServer.fail(401, "bad bduss"));
        }
        return users.get(channelId);
    }
}
