/*
 * Wraps Tamago's REST calls behind callbacks. getRoomInfo() supplies the room url and stores it as
 * the live link. obtainRtmpServer() and getComments() then use that room url. refreshAccessToken()
 * renews the token that the addAuthHeader() calls send. Request parameters travel as extra headers
 * rather than a body. Responses are parsed by TamagoJsonParser or inline, and every error or
 * unreadable body ends in notifyError().
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoCategory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoUserInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoRequestManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoStringRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoErrorHandler;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoJsonParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for Tamago's live REST endpoints. Each call is queued on TamagoRequestManager
 * under the caller's tag, so callers can cancel a batch by that tag; the user calls carry the
 * stored access token as a bearer header. Results come back through the callback, which may be
 * null; every failure goes through TamagoErrorHandler, a null error standing for a body that
 * could not be read.
 */
public class TamagoApi {
    /**
     * Used as the log tag and as the queue tag of the token refresh.
     */
    private static final String TAG = "tamapi";

    private static final String API_URL = "https://api.tamago.example/v1";

    /**
     * Fetches the signed-in user: id, name, avatar and the room that viewers watch, which is kept
     * as the live link before the callback hears of it.
     */
    public static void getRoomInfo(String tag, final RoomInfoCallback callback) {
        TamagoStringRequest request = new TamagoStringRequest(Request.Method.GET,
                API_URL + "/user/me",
                response -> {
                    Logger.info(TAG, "obtain user = " + response);
                    TamagoUserInfo info = TamagoJsonParser.parseUser(response);
                    // An unreadable body is reported as a null error, and no live link is saved.
                    if (info == null) {
                        notifyError(callback, null);
                        return;
                    }
                    // The room is where viewers watch, so it is the link that a live shares.
                    TamagoLiveSettings.getInstance().setLiveLink(info.profileUrl);
                    if (callback != null) {
                        callback.onRoomInfo(info);
                    }
                },
                error -> notifyError(callback, error));
        // The bearer token is attached just before queueing, so the token current at that moment
        // is sent.
        request.addAuthHeader();
        TamagoRequestManager.addToQueueWithTag(request, tag);
    }

    /**
     * Opens a live with the given title in the user's room, under the given game category and
     * language, and hands back the RTMP url (with its stream key) to publish to.
     */
    public static void obtainRtmpServer(String tag, String roomUrl, String gameId, String language,
                                        String title, final RtmpUrlCallback callback) {
        TamagoStringRequest request = new TamagoStringRequest(Request.Method.POST,
                API_URL + "/live/stream",
                response -> {
                    Logger.info(TAG, "obtain rtmp url = " + response);
                    String url = TamagoJsonParser.parseStreamUrl(response);
                    if (url == null) {
                        notifyError(callback, null);
                    } else if (callback != null) {
                        callback.onRtmpUrl(url);
                    }
                },
                error -> notifyError(callback, error));
        // String.valueOf turns a null argument into the text "null". A missing gameId is therefore
        // sent as "null" rather than left out.
        Map<String, String> params = new HashMap<>();
        params.put("room_url", String.valueOf(roomUrl));
        params.put("gid", String.valueOf(gameId));
        params.put("lang", String.valueOf(language));
        params.put("title", String.valueOf(title));
        // The parameters go as headers, not as a form body.
        request.setExtraHeaders(params);
        request.addAuthHeader();
        TamagoRequestManager.addToQueueWithTag(request, tag);
    }

    /**
     * Lists the game categories a live can be filed under, named in the app's language.
     */
    public static void getGameTypes(String tag, final GameTypesCallback callback) {
        // The language is read at call time, so a language change only affects later calls.
        String language = TamagoLiveSettings.getInstance().getLanguageCode();
        TamagoStringRequest request = new TamagoStringRequest(Request.Method.GET,
                API_URL + "/live/categories?lang=" + language,
                response -> {
                    // The parsed list goes to the callback as it is. Unlike the other calls, there
                    // is no check here that reports a failed parse as an error.
                    List<TamagoCategory> categories = TamagoJsonParser.parseGroupList(response);
                    if (callback != null) {
                        callback.onGameTypes(categories);
                    }
                },
                error -> notifyError(callback, error));
        TamagoRequestManager.addToQueueWithTag(request, tag);
    }

    /**
     * Trades the stored refresh token for a new access token, saved before the callback hears of
     * it.
     */
    public static void refreshAccessToken(final RefreshTokenCallback callback) {
        // No auth header is added, since the access token may be the one that expired. Only the
        // refresh token identifies the user here.
        TamagoStringRequest request = new TamagoStringRequest(Request.Method.POST,
                API_URL + "/oauth/token",
                response -> {
                    TamagoLiveSession session = TamagoJsonParser.parseToken(response);
                    if (session == null) {
                        notifyError(callback, null);
                        return;
                    }
                    TamagoLiveSettings.getInstance().saveToken(session);
                    if (callback != null) {
                        callback.onTokenRefreshed(session);
                    }
                },
                error -> notifyError(callback, error));
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        // The refresh token is read when the request is built. A token saved later by another call
        // is not used by this request.
        params.put("refresh_token", TamagoLiveSettings.getInstance().getRefreshToken());
        request.setExtraHeaders(params);
        // Queued under TAG and not under a caller's tag, so cancelling a screen's batch does not
        // stop a token refresh.
        TamagoRequestManager.addToQueueWithTag(request, TAG);
    }

    /**
     * Reads every comment of the current live in the user's room, oldest first, as chat items of
     * name and text; a comment missing either is left out.
     */
    public static void getComments(String roomUrl, String tag, final CommentsCallback callback) {
        TamagoStringRequest request = new TamagoStringRequest(Request.Method.GET,
                API_URL + "/live/comments?room_url=" + Uri.encode(roomUrl),
                response -> {
                    List<ChatItem> comments = new ArrayList<>();
                    try {
                        // The body must be a JSON array. A malformed entry anywhere drops the
                        // whole result and reports a null error, with no partial list.
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            ChatItem item = new ChatItem();
                            item.name = object.optString("username");
                            item.message = object.optString("content");
                            // optString gives "" when a key is absent. A comment with a username
                            // but no content is skipped, so only complete lines reach the chat.
                            if (!TextUtils.isEmpty(item.name) && !TextUtils.isEmpty(item.message)) {
                                comments.add(item);
                            }
                        }
                    } catch (JSONException e) {
                        notifyError(callback, null);
                        return;
                    }
                    if (callback != null) {
                        callback.onComments(comments);
                    }
                },
                error -> notifyError(callback, error));
        request.addAuthHeader();
        TamagoRequestManager.addToQueueWithTag(request, tag);
    }

    /**
     * The error and the possibly null callback are passed on unchanged.
     */
    private static void notifyError(ErrorCallback callback, VolleyError error) {
        TamagoErrorHandler.handleError(error, callback);
    }

    public interface ErrorCallback {
        void onError(int code, VolleyError error);
    }

    public interface RoomInfoCallback extends ErrorCallback {
        void onRoomInfo(TamagoUserInfo info);
    }

    public interface RtmpUrlCallback extends ErrorCallback {
        void onRtmpUrl(String rtmpUrl);
    }

    public interface GameTypesCallback extends ErrorCallback {
        void onGameTypes(List<TamagoCategory> result);
    }

    public interface CommentsCallback extends ErrorCallback {
        void onComments(List<ChatItem> comments);
    }

    public interface RefreshTokenCallback extends ErrorCallback {
        void onTokenRefreshed(TamagoLiveSession session);
    }
}
