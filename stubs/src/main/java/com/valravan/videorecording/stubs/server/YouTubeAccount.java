/*
 * Holds shared constants and helpers with no state of their own.
 */
package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the YouTube Data API stand-ins (comments, subscriptions, live chat) share: the one test
 * account that the sign-in stand-in grants, which any bearer token stands for, and the API's
 * error body, {"error":{"code":403,"message":...,"errors":[{"reason":...}]}}.
 */
final class YouTubeAccount {
    static final String API = "https://www.googleapis.com/youtube/v3";
    static final String CHANNEL_ID = BackendService.TEST_CHANNEL_ID;
    static final String CHANNEL_TITLE = "Test Channel";

    private YouTubeAccount() {
    }

    /** A write needs a signed-in caller: a request without a bearer token is refused. */
    static void signedIn(StubServer.Request request) throws Exception {
        String authorization = request.header("Authorization");
        // Any non-empty bearer token passes, unlike Google, which refuses tokens it did not issue
        // or that have expired.
        if (authorization == null || !authorization.startsWith("Bearer ")
                || authorization.length() == "Bearer ".length()) {
            throw error(401, "Unauthorized", "required", "Login Required");
        }
    }

    static StubServer.HttpError error(int code, String status, String reason, String message)
            throws JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("reason", reason)
                        .put("message", message)));
        return new StubServer.HttpError(code, status, new JSONObject().put("error", error));
    }

    /** A time as the API writes it, in UTC with milliseconds. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
