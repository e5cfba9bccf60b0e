package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the YouTube Data API's subscription calls: the test account's subscriptions,
 * added, listed (all, or the one to a channel) and deleted, and the count of the account's own
 * subscribers. A subscription carries the app's field names: {"id","snippet":{"thumbnails":
 * {"url":"youtube#channel","size":channelId}}}. Subscribing to one's own channel is refused as
 * the API refuses it.
 */
public class YouTubeSubscriptionService {

    private final List<JSONObject> subscriptions = new ArrayList<>();
    private int nextId = 1;

    public YouTubeSubscriptionService(StubServer server) {
        server.route("GET", YouTubeAccount.API + "/subscriptions", this::list)
                .route("POST", YouTubeAccount.API + "/subscriptions", this::insert)
                .route("DELETE", YouTubeAccount.API + "/subscriptions", this::delete);
    }

    private Object list(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONArray items = new JSONArray();
        // Only the test account signs in, and it can't subscribe to itself.
        if (!"true".equals(r.param("mySubscribers")) && !"true".equals(r.param("myRecentSubscribers"))) {
            String channelId = r.param("forChannelId");
            for (JSONObject subscription : subscriptions) {
                if (channelId == null || channelId.equals(channelOf(subscription))) {
                    items.put(subscription);
                }
            }
        }
        // Every match comes back in one page, with no next-page token. The API pages this list,
        // five items at a time by default.
        return new JSONObject().put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", items.length()));
    }

    private Object insert(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        JSONObject subscription = r.jsonObject();
        String channelId = channelOf(subscription);
        if (YouTubeAccount.CHANNEL_ID.equals(channelId)) {
            throw YouTubeAccount.error(400, "Bad Request", "subscriptionForbidden",
                    "You cannot subscribe to your own channel.");
        }
        for (JSONObject existing : subscriptions) {
            if (channelId.equals(channelOf(existing))) {
                throw YouTubeAccount.error(400, "Bad Request", "subscriptionDuplicate",
                        "The subscription already exists.");
            }
        }
        subscription.put("id", "subscription-" + nextId++);
        subscriptions.add(subscription);
        return subscription;
    }

    private Object delete(StubServer.Request r) throws Exception {
        YouTubeAccount.signedIn(r);
        for (JSONObject subscription : subscriptions) {
            if (subscription.getString("id").equals(r.param("id"))) {
                subscriptions.remove(subscription);
                throw new StubServer.HttpError(204, "No Content");
            }
        }
        throw YouTubeAccount.error(404, "Not Found", "subscriptionNotFound", "The subscription was not found.");
    }

    private static String channelOf(JSONObject subscription) throws JSONException {
        return subscription.getJSONObject("snippet").getJSONObject("thumbnails").getString("size");
    }
}
