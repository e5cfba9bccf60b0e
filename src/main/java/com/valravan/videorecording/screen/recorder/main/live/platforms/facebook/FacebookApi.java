/*
 * Builds Graph API requests from a path, an optional token and name/value pairs, then sends them
 * one of two ways. Blocking calls go through execute. Queued calls go through enqueue with a
 * GraphTask, which parses the answer and hands success, or the Graph error code, to a per-call
 * listener on the main thread. The user's token lives in private shared preferences and is read on
 * every request, so signing in or out takes effect at the next call; a page's token, when given,
 * replaces it. One OkHttpClient is built lazily and shared by all calls.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookErrorHandler;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.GraphResponseParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.JsonWrapper;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.ShareCallback;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Facebook Graph API calls of the live platform, over HTTP. The signed-in user's access token
 * is kept here; a call made without one fails as an invalid token. Asynchronous calls return a
 * {@link ShareCallback} handle for {@link #cancel}, and answer on the main thread; the blocking
 * ones are called from background threads and give an empty value on any failure.
 */
public class FacebookApi {
    private static final String TAG = "fbapi";
    private static final String GRAPH_URL = "https://graph.facebook.com";
    /** The Graph API's error code for an expired, revoked or missing access token. */
    private static final int ERROR_INVALID_TOKEN = 190;
    private static final String KEY_ACCESS_TOKEN = "k_fbat";

    /**
     * Built once by getClient under the class lock and kept for the process, so all calls share
     * its connection pool and timeouts.
     */
    private static OkHttpClient client;

    public interface LiveInfoListener {
        void onObtainLiveInfo(String liveVideoId, String liveUrl, String liveSecretKey);

        void onAccessTokenInvalid();
    }

    public interface ShareUrlListener {
        void onObtainShareUrl(String shareUrl);

        void onAccessTokenInvalid();

        void onObtainDataFailed();
    }

    public interface VideoIdListener {
        void onObtainVideoInfo(String videoInfo);

        void onAccessTokenInvalid();

        void onObtainDataFailed();
    }

    public interface AccessListener {
        void onFailure();

        void onSuccess();
    }

    public interface TargetCallback {
        void onTargetsLoaded(List<FacebookNamedAudience> pages);

        void onAccessTokenInvalid();

        void onRequestFailed();
    }

    public interface GroupSearchCallback {
        void onGroupsLoaded(List<FacebookAccount> groups);

        void onFailed();

        void onCancelled();
    }

    public interface JoinGroupCallback {
        void onJoinResult(boolean joined, String groupId);

        void onFailed();

        /** The group is gone or can't be seen by the user. */
        void onNotAvailable();

        void onCancelled();
    }

    public interface NamedAudienceCallback {
        void onSuccess(FacebookNamedAudience namedAudience);

        void onError();

        void onComplete();
    }

    public interface AccountCallback {
        void onSuccess(FacebookAccount account);

        void onError();

        void onComplete();
    }

    /** Listener kinds that the callback holders keep; nothing is called on them. */
    public interface AccountListener {
    }

    public interface DialogListener {
    }

    public interface ErrorListener {
    }

    public interface ProfileListener {
    }

    public interface TokenListener {
    }

    /** One page of a live video's comments, as GraphResponseParser reads it. */
    public static class CommentPage {
        public int total;
        public List<ChatItem> comments;
        public String nextPageToken;
    }

    /** What one chat poll gives: the new messages and the cursor to continue from. */
    public static class ChatResult {
        public List<ChatItem> messages;
        /**
         * Passed back to fetchChatMessages as the next cursor; when it is empty, the next call
         * starts again from the first comment.
         */
        public String cursor;
    }

    // ---- The signed-in user's token ----

    private static SharedPreferences getPreferences() {
        return DuRecorderApplication.getAppContext().getSharedPreferences("sp_fb_account",
                Context.MODE_PRIVATE);
    }

    public static String getAccessToken() {
        // Null when signed out, since setAccessToken stores null for empty tokens; every request
        // reads it afresh.
        return getPreferences().getString(KEY_ACCESS_TOKEN, null);
    }

    /** Null or empty signs the user out. */
    public static void setAccessToken(String token) {
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value, so the next getAccessToken sees it.
        getPreferences().edit().putString(KEY_ACCESS_TOKEN, TextUtils.isEmpty(token) ? null : token)
                .apply();
    }

    // ---- Blocking calls ----

    /** The user's name, or "" on failure. */
    public static String getAccountName() {
        return new GraphResponseParser(get("/me", null, "fields", "name")).getName();
    }

    /** The url of the user's profile picture, or "" on failure. */
    public static String getProfilePictureUrl() {
        // Setting redirect to false asks for the picture's data as JSON instead of the image
        // itself, so the url can be read from it.
        return new GraphResponseParser(get("/me/picture", null, "redirect", "false", "type", "large"))
                .getDataUrl();
    }

    /** The number of people watching the live video now, -1 on failure. */
    public static int getViewerCount(String liveVideoId) {
        if (TextUtils.isEmpty(liveVideoId)) {
            // An empty id gives 0, not the -1 of a failed call, so callers can tell a missing live
            // id from an error.
            return 0;
        }
        // Only live_views is asked for; a failed call's null is turned into -1 before the parser
        // sees it.
        JSONObject json = get("/" + liveVideoId, null, "fields", "live_views");
        return json == null ? -1 : new GraphResponseParser(json).getLiveViews();
    }

    /**
     * The comments of the live video after cursor (from the first one when cursor is null), or
     * null on failure.
     */
    public static ChatResult fetchChatMessages(String liveVideoId, String cursor) {
        if (TextUtils.isEmpty(liveVideoId)) {
            return null;
        }
        // The after parameter is added only with a cursor, so the page starts after the comments
        // already read. Example: cursor null fetches from the first comment, and the returned
        // nextPageToken is passed back on the next poll.
        JSONObject json = TextUtils.isEmpty(cursor)
                ? get("/" + liveVideoId + "/comments", null, "fields", "from,message")
                : get("/" + liveVideoId + "/comments", null, "fields", "from,message", "after", cursor);
        if (json == null) {
            return null;
        }
        CommentPage page = new GraphResponseParser(json).parseCommentPage();
        ChatResult result = new ChatResult();
        result.messages = page.comments;
        result.cursor = page.nextPageToken;
        return result;
    }

    /**
     * The video id in a live video's permalink, such as 456 in "/123/videos/456/"; the url itself
     * when it has no "videos" segment.
     */
    public static String parseVideoId(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Example: the path "/me/videos/" has nothing after "videos", so the url is returned
        // unchanged, as is any url without that segment.
        List<String> segments = Uri.parse(url).getPathSegments();
        int index = segments.indexOf("videos");
        if (index >= 0 && index + 1 < segments.size()) {
            return segments.get(index + 1);
        }
        return url;
    }

    /** Ends the live video on Facebook; the answer is only logged. */
    public static void endLiveVideo(final String liveVideoId) {
        if (TextUtils.isEmpty(liveVideoId)) {
            return;
        }
        // Run in the background because post blocks; a failed answer is logged as null and not
        // retried.
        ThreadUtils.runInBackground(() -> Logger.info(TAG, "end live " + liveVideoId + ": "
                + post("/" + liveVideoId, null, "end_live_video", "true")));
    }

    // ---- Asynchronous calls ----

    /**
     * Creates a live video where the session points (a page, a group or the user's timeline), with
     * the stored privacy on the timeline, and hands on its id and the RTMP server and key that the
     * stream goes to.
     */
    public static ShareCallback createLiveVideo(FacebookLiveSession session,
            final LiveInfoListener listener, final FacebookErrorHandler.Callback errorCallback) {
        FacebookNamedAudience page = session.getLiveTarget();
        // Uses the target's own token; when that is empty or there is no target, postRequest falls
        // back to the user's token.
        String token = session.hasLiveTarget() ? page.accessToken : null;
        String path = session.getGraphPath();
        // Example: a graph path of "me" or "/me" both become "/me/live_videos".
        path = (path.startsWith("/") ? path : "/" + path) + "/live_videos";
        // Only a live on the timeline has a privacy of its own.
        String privacy = session.isSelfTarget() ? JsonWrapper.wrapCurrent() : "";
        String title = session.getTitle() == null ? "" : session.getTitle();
        // An empty privacy or title is left out of the form by postRequest rather than sent blank.
        return enqueue(postRequest(path, token, "status", "LIVE_NOW", "title", title,
                "privacy", privacy), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                GraphResponseParser response = new GraphResponseParser(json);
                listener.onObtainLiveInfo(response.getId(), response.getStreamBaseUrl(),
                        response.getStreamKey());
            }

            @Override
            void onError(int code, Exception e) {
                // An invalid token goes only to the listener; every other error goes only to
                // errorCallback and is dropped when that is null.
                if (code == ERROR_INVALID_TOKEN) {
                    listener.onAccessTokenInvalid();
                } else if (errorCallback != null) {
                    sendError(code, e, errorCallback);
                }
            }
        });
    }

    /**
     * Sets the live video's description to its share url, which tells the viewers where it is;
     * the listener learns whether that was done.
     */
    public static ShareCallback updateLiveVideo(FacebookLiveSession session,
            final AccessListener listener, final FacebookErrorHandler.Callback errorCallback) {
        // A missing video url becomes "", which postRequest drops, so the call then posts only the
        // token.
        String description = session.getVideoUrl() == null ? "" : session.getVideoUrl();
        return enqueue(postRequest("/" + session.getLiveVideoId(), null, "description", description),
                new GraphTask() {
                    @Override
                    void onSuccess(JSONObject json) {
                        listener.onSuccess();
                    }

                    @Override
                    void onError(int code, Exception e) {
                        // Unlike in createLiveVideo, an invalid token reaches the listener here as
                        // a plain failure, and errorCallback maps it to onNeedLogin.
                        listener.onFailure();
                        if (errorCallback != null) {
                            sendError(code, e, errorCallback);
                        }
                    }
                });
    }

    /** The url where the live video is watched. */
    public static ShareCallback requestShareUrl(String liveVideoId, final ShareUrlListener listener) {
        return enqueue(getRequest("/" + liveVideoId, null, "fields", "permalink_url"), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                String url = new GraphResponseParser(json).getPermalinkUrl();
                // An answer without a permalink counts as failed data, not as success with an
                // empty url.
                if (TextUtils.isEmpty(url)) {
                    listener.onObtainDataFailed();
                } else {
                    // The permalink is relative: "/{user}/videos/{id}/".
                    listener.onObtainShareUrl(url.startsWith("/") ? "https://www.facebook.com" + url
                            : url);
                }
            }

            @Override
            void onError(int code, Exception e) {
                if (code == ERROR_INVALID_TOKEN) {
                    listener.onAccessTokenInvalid();
                } else {
                    listener.onObtainDataFailed();
                }
            }
        });
    }

    /** The video's picture, as a url. */
    public static ShareCallback requestVideoInfo(String videoId, final VideoIdListener listener) {
        return enqueue(getRequest("/" + videoId, null, "fields", "picture"), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                // The picture url is passed on as read; unlike requestShareUrl, no check for empty
                // is made.
                listener.onObtainVideoInfo(new GraphResponseParser(json).getPictureUrl());
            }

            @Override
            void onError(int code, Exception e) {
                if (code == ERROR_INVALID_TOKEN) {
                    listener.onAccessTokenInvalid();
                } else {
                    listener.onObtainDataFailed();
                }
            }
        });
    }

    /** The pages the user manages. */
    public static ShareCallback requestPages(final TargetCallback callback) {
        return enqueue(getRequest("/me/accounts", null, "fields",
                "id,name,category,access_token,perms,picture"), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                callback.onTargetsLoaded(new GraphResponseParser(json).parsePageList());
            }

            @Override
            void onError(int code, Exception e) {
                if (code == ERROR_INVALID_TOKEN) {
                    callback.onAccessTokenInvalid();
                } else {
                    callback.onRequestFailed();
                }
            }
        });
    }

    /** Groups whose name matches query. */
    public static ShareCallback searchGroups(String query, final GroupSearchCallback callback) {
        return enqueue(getRequest("/search", null, "type", "group", "q", query, "fields",
                "id,name,privacy,picture"), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                callback.onGroupsLoaded(new GraphResponseParser(json).parseGroupList());
            }

            @Override
            void onError(int code, Exception e) {
                // Every error, a missing token included, is a plain failure here; only
                // cancelRequest leads to onCancelled.
                callback.onFailed();
            }

            @Override
            void onCancelled() {
                callback.onCancelled();
            }
        });
    }

    /** Asks to join the group; joined is false when the group refuses the user. */
    public static ShareCallback joinGroup(final String groupId, final JoinGroupCallback callback) {
        return enqueue(postRequest("/" + groupId + "/members", null), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                // A successful answer without a success field reads as false, so the result is not
                // joined.
                callback.onJoinResult(json.optBoolean("success"), groupId);
            }

            @Override
            void onError(int code, Exception e) {
                // 100: the group doesn't exist for this user.
                if (code == 100) {
                    // Any other code, including 0 for no answer, gives onFailed.
                    callback.onNotAvailable();
                } else {
                    callback.onFailed();
                }
            }

            @Override
            void onCancelled() {
                callback.onCancelled();
            }
        });
    }

    /** A page's id and picture. */
    public static ShareCallback fetchNamedAudience(String id, final NamedAudienceCallback callback) {
        return enqueue(getRequest("/" + id, null, "fields", "id,picture"), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                // onComplete follows both outcomes, so the caller's cleanup belongs there.
                callback.onSuccess(new GraphResponseParser(json).getPageInfo());
                callback.onComplete();
            }

            @Override
            void onError(int code, Exception e) {
                callback.onError();
                callback.onComplete();
            }
        });
    }

    /** A group's id and picture. */
    public static ShareCallback fetchAccount(String id, final AccountCallback callback) {
        return enqueue(getRequest("/" + id, null, "fields", "id,picture"), new GraphTask() {
            @Override
            void onSuccess(JSONObject json) {
                callback.onSuccess(new GraphResponseParser(json).getGroupInfo());
                callback.onComplete();
            }

            @Override
            void onError(int code, Exception e) {
                callback.onError();
                callback.onComplete();
            }
        });
    }

    /**
     * Stops the call behind handle (null is allowed); its listener hears nothing more, except a
     * cancelled notice where it has one.
     */
    public static void cancelRequest(ShareCallback handle) {
        // Only handles made by enqueue are GraphTasks; any other ShareCallback, or null, is
        // ignored.
        if (handle instanceof GraphTask) {
            ((GraphTask) handle).cancel();
        }
    }

    // ---- HTTP ----

    /**
     * One asynchronous Graph call. Its outcome reaches the main thread once, unless it was
     * cancelled first.
     */
    private abstract static class GraphTask extends ShareCallback implements Callback {
        /**
         * Set by enqueue after the task is built; a cancel before then only sets the flag, and
         * deliver then keeps the outcome from the listener.
         */
        private volatile Call call;
        /**
         * Both fields are volatile because cancel runs on the caller's thread while OkHttp's
         * callbacks and the main-thread delivery read them.
         */
        private volatile boolean cancelled;

        /** json is the answer's body. */
        abstract void onSuccess(JSONObject json);

        /** code is the Graph API's error code, or 0 when no answer came. */
        abstract void onError(int code, Exception e);

        /**
         * Empty by default, so only tasks that override it tell a listener about a cancel.
         */
        void onCancelled() {
        }

        void cancel() {
            // A second cancel returns early, so onCancelled runs at most once.
            if (cancelled) {
                return;
            }
            cancelled = true;
            if (call != null) {
                call.cancel();
            }
            // onCancelled is posted rather than called, so it reaches the listener on the main
            // thread like every other outcome.
            ThreadUtils.runOnMainThread(this::onCancelled);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // No answer at all, such as a timeout or no network, reaches onError with code 0; the
            // exception is kept so sendError can single out a timeout.
            Logger.info(TAG, "request failed: " + e);
            deliver(0, null, e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                // An empty body is treated as an empty JSON object, so a successful empty answer
                // still counts as success.
                String body = response.body() == null ? "" : response.body().string();
                JSONObject json = TextUtils.isEmpty(body) ? new JSONObject() : new JSONObject(body);
                // An error object in the body makes the call fail even with a 2xx status.
                JSONObject error = json.optJSONObject("error");
                if (response.isSuccessful() && error == null) {
                    deliver(0, json, null);
                } else {
                    // Without an error object the HTTP status becomes the code; for example, a 404
                    // answer gives code 404, which sendError reports through onException.
                    int code = error == null ? response.code() : error.optInt("code");
                    String message = error == null ? response.message() : error.optString("message");
                    Logger.info(TAG, "graph error " + code + ": " + message);
                    deliver(code, null, new IOException(message));
                }
            } catch (IOException | JSONException e) {
                // A body that can't be read or parsed gives code 0, the same as no answer.
                deliver(0, null, e);
            } finally {
                // The response is closed on every path, which frees its connection.
                response.close();
            }
        }

        private void deliver(final int code, final JSONObject json, final Exception e) {
            // Posted to the main thread, so every listener is called there whichever thread OkHttp
            // answered on.
            ThreadUtils.runOnMainThread(() -> {
                // Checked on the main thread right before delivery, so a cancel made on the main
                // thread before this runs silences the outcome.
                if (cancelled) {
                    return;
                }
                if (json != null) {
                    onSuccess(json);
                } else {
                    onError(code, e);
                }
                // onDone, inherited from ShareCallback, runs after either outcome.
                onDone();
            });
        }
    }

    /** A timeout, an invalid token or any other failure, told to the error callback. */
    private static void sendError(int code, Exception e, FacebookErrorHandler.Callback callback) {
        // Order matters: a timeout is reported as such whatever the code, and the invalid-token
        // code is checked before the permission range. Example: code 190 gives onNeedLogin, 230
        // gives onErrorCode(2), and 0 with a failure other than a timeout gives onException.
        if (e instanceof SocketTimeoutException) {
            callback.onTimeout();
        } else if (code == ERROR_INVALID_TOKEN) {
            callback.onNeedLogin();
        } else if (code == 10 || (code >= 200 && code < 300)) {
            // 10 and 200-299: the user hasn't granted the permission that the call needs.
            callback.onErrorCode(2);
        } else {
            callback.onException(e);
        }
    }

    /**
     * Every asynchronous call passes through here, so each answers once unless cancelled.
     */
    private static ShareCallback enqueue(Request request, GraphTask task) {
        if (request == null) {
            // No access token: answers as the Graph API does.
            task.deliver(ERROR_INVALID_TOKEN, null, new IOException("no access token"));
            return task;
        }
        // call is set before enqueue so that cancel, which may run as soon as the handle is
        // returned, can reach the network call.
        task.call = getClient().newCall(request);
        task.call.enqueue(task);
        return task;
    }

    private static synchronized OkHttpClient getClient() {
        // Built lazily; the method is synchronized so two threads can't build two clients.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    // Last, so that a run or test with the setting on sends the call to the local
                    // server.
                    .addInterceptor(new BackendHost())
                    .build();
        }
        return client;
    }

    /** token is the one to use instead of the user's (a page's own), or null. */
    private static Request getRequest(String path, String token, String... params) {
        // An empty token here counts as none, so the user's is used; with neither, null tells
        // callers there is no token.
        String accessToken = TextUtils.isEmpty(token) ? getAccessToken() : token;
        if (TextUtils.isEmpty(accessToken)) {
            return null;
        }
        Uri.Builder url = Uri.parse(GRAPH_URL + path).buildUpon();
        // Params are read in pairs, and an odd last name without a value is skipped; for example,
        // "fields", "name" adds fields=name.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.appendQueryParameter(params[i], params[i + 1]);
        }
        url.appendQueryParameter("access_token", accessToken);
        return new Request.Builder().url(url.build().toString()).build();
    }

    private static Request postRequest(String path, String token, String... params) {
        String accessToken = TextUtils.isEmpty(token) ? getAccessToken() : token;
        if (TextUtils.isEmpty(accessToken)) {
            return null;
        }
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            // Pairs with an empty value are left out, whereas getRequest sends every pair.
            if (!TextUtils.isEmpty(params[i + 1])) {
                body.add(params[i], params[i + 1]);
            }
        }
        body.add("access_token", accessToken);
        return new Request.Builder().url(GRAPH_URL + path).post(body.build()).build();
    }

    /** A blocking GET; null on any failure. */
    private static JSONObject get(String path, String token, String... params) {
        return execute(getRequest(path, token, params));
    }

    private static JSONObject post(String path, String token, String... params) {
        return execute(postRequest(path, token, params));
    }

    private static JSONObject execute(Request request) {
        if (request == null) {
            return null;
        }
        // try-with-resources closes the response on every path; the body is read before the status
        // check so a failed answer's text can be logged.
        try (Response response = getClient().newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            // Unlike GraphTask, this checks only the HTTP status; an error object in a 2xx body is
            // returned as ordinary JSON.
            if (!response.isSuccessful()) {
                Logger.info(TAG, "graph error " + response.code() + ": " + body);
                return null;
            }
            // An empty successful body throws JSONException here and gives null.
            return new JSONObject(body);
        } catch (IOException | JSONException e) {
            Logger.info(TAG, "request failed: " + e);
            return null;
        }
    }
}
