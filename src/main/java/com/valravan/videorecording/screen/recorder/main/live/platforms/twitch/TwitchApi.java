/*
 * Wraps Twitch HTTP endpoints as static asynchronous calls that report through callbacks. Each
 * public method builds a TwitchJsonRequest with a method code (0 for GET, 2 for PUT), a URL and an
 * optional JSON body, sets headers and caching, and queues it with TwitchRequestManager under the
 * caller's tag so the caller can cancel it by that tag. Success lambdas parse the JSON with
 * TwitchResponseParser and call the matching callback method. Network errors and unusable results
 * go through notifyError to TwitchErrorHandler. Every callback interface extends ErrorCallback, so
 * all of them share that one error path.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch;

import android.net.Uri;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchErrorHandler;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchResponseParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat.ChatMessage;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.StreamCredentials;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.TwitchProfile;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchJsonRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchApi {
    private static final String TAG = "twiapi";

    private static final String CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";

    private static final String API_URL = "https://api.twitch.tv/kraken";

    /**
     * Fetches the profile of the user who owns the token, which is sent as the authorization
     * header. Caching is turned off so each call goes to the network.
     */
    public static void getUserInfo(String token, String tag, final UserInfoCallback callback) {
        final String path = API_URL + "/channel";
        TwitchJsonRequest request = new TwitchJsonRequest(
                0, // GET
                path,
                null,
                response -> {
                    Logger.info(TAG, "obtain user success = " + response.toString());
                    TwitchProfile profile = TwitchResponseParser.parseProfile(response);
                    // A null parse result reports an error here and stops, so onUserInfo is never
                    // called with null.
                    if (profile == null) {
                        notifyError(callback, null);
                        return;
                    }

                    // Callbacks may be null; a result is then simply dropped.
                    if (callback != null) {
                        callback.onUserInfo(profile);
                    }

                    Logger.info(TAG, "obtain user = " + profile);
                },
                error -> {
                    Logger.info(TAG, "obtain user error = " + error.toString());
                    notifyError(callback, error);
                }
        );
        request.setClientId(CLIENT_ID);
        request.setAuthorization(token);
        request.setShouldCache(false);
        TwitchRequestManager.addRequest(request, tag);
    }


    /**
     * A null error marks a failure found locally, such as an empty channel id or a response that
     * could not be used, rather than one reported by the network layer. TwitchErrorHandler turns
     * it into the numeric code passed to onError.
     */
    private static void notifyError(ErrorCallback callback, com.android.volley.VolleyError error) {
        TwitchErrorHandler.handle(error, callback);
    }

    public interface UserInfoCallback extends ErrorCallback {
        void onUserInfo(TwitchProfile profile);
    }

    public interface ErrorCallback {
        void onError(int error, com.android.volley.VolleyError generalError);
    }

    /**
     * Looks up the ingest server and hands back only its RTMP base URL. Unlike the other calls, it
     * sends no token and does not turn caching off.
     */
    public static void getRtmpServer(String tag, final RtmpServerCallback callback) {
        final String path = API_URL + "/ingests";
        TwitchJsonRequest request = new TwitchJsonRequest(
                0, // GET
                path,
                null,
                response -> {
                    Logger.info(TAG, "obtain rtmp server success = " + response.toString());
                    String ingestUrl = TwitchResponseParser.parseIngestUrl(response);
                    // The parsed URL is a template with a stream-key marker, which is removed
                    // here; an empty or null base is reported as an error.
                    String rtmp = extractRtmpBase(ingestUrl);
                    if (TextUtils.isEmpty(rtmp)) {
                        Logger.info(TAG, "obtain rtmp server url is null");
                        notifyError(callback, null);
                    } else {
                        if (callback != null) {
                            callback.onRtmpUrl(rtmp);
                        }
                    }
                },
                error -> {
                    Logger.info(TAG, "obtain rtmp server error = " + error.toString());
                    notifyError(callback, error);
                }
        );
        request.setClientId(CLIENT_ID);
        TwitchRequestManager.addRequest(request, tag);
    }

    private static String extractRtmpBase(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        int index = url.indexOf("/{stream_key}");
        if (index < 0) {
            return null;
        }

        return url.substring(0, index);
    }

    public interface RtmpServerCallback extends ErrorCallback {
        void onRtmpUrl(String url);
    }

    /**
     * Sets the channel's title (sent as "status") and game with an authorized PUT. An empty
     * channel id fails at once with a null error, and no request is sent.
     */
    public static void updateLiveInformation(String token, String channelId, String title,
                                             String game, String tag, final LiveUpdateCallback callback) {
        if (TextUtils.isEmpty(channelId)) {
            Logger.info(TAG, "updateLiveInformation, channel id is null..");
            notifyError(callback, null);
            return;
        }

        String path = API_URL + "/channels" + "/" + channelId;
        Logger.info(TAG, "updateLiveInformation, url = " + path);
        JSONObject obj = buildLiveInfoJson(title, game);
        TwitchJsonRequest request = new TwitchJsonRequest(
                2, // PUT
                path,
                obj,
                response -> {
                    Logger.info(TAG, "updateLiveInformation success = " + response.toString());
                    if (callback != null) {
                        callback.onLiveUpdated();
                    }
                },
                error -> {
                    Logger.info(TAG, "updateLiveInformation error = " + error.toString());
                    notifyError(callback, error);
                }
        );
        request.setClientId(CLIENT_ID);
        request.setAuthorization(token);
        // The body is JSON, so the request must declare a JSON content type.
        request.useJsonContentType();
        TwitchRequestManager.addRequest(request, tag);
    }

    /**
     * Builds {"channel":{"status":title,"game":game}}. A null or empty title or game becomes "",
     * so both keys are always present.
     */
    private static JSONObject buildLiveInfoJson(String title, String game) {
        JSONObject mainObj = new JSONObject();
        JSONObject channelObj = new JSONObject();

        String validTitle = TextUtils.isEmpty(title) ? "" : title;
        String validGame = TextUtils.isEmpty(game) ? "" : game;

        try {
            channelObj.put("status", validTitle);
            channelObj.put("game", validGame);
            mainObj.put("channel", channelObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.info(TAG, "gene Post Json obj = " + mainObj.toString());
        return mainObj;
    }

    public interface LiveUpdateCallback extends ErrorCallback {
        void onLiveUpdated();
    }

    /**
     * Reads the live viewer count for a channel without a token. Whatever parseViewerCount returns
     * is passed on unchecked, and an empty channel id fails before any request.
     */
    public static void getViewerCount(String channelId, String tag, final ViewerCountCallback callback) {
        if (TextUtils.isEmpty(channelId)) {
            Logger.info(TAG, "obtainViewerCounts, channel id is null..");
            notifyError(callback, null);
            return;
        }

        String path = API_URL + "/streams" + "/" + channelId;
        TwitchJsonRequest request = new TwitchJsonRequest(
                0, // GET
                path,
                null,
                response -> {
                    Logger.info(TAG, "obtain viewer count success = " + response.toString());
                    int viewerCount = TwitchResponseParser.parseViewerCount(response);
                    if (callback != null) {
                        callback.onViewerCount(viewerCount);
                    }

                    Logger.info(TAG, "obtain viewer count = " + viewerCount);
                },
                error -> {
                    Logger.info(TAG, "obtain viewer count error = " + error.toString());
                    notifyError(callback, error);
                }
        );
        request.setClientId(CLIENT_ID);
        request.setShouldCache(false);
        TwitchRequestManager.addRequest(request, tag);
    }

    public interface ViewerCountCallback extends ErrorCallback {
        void onViewerCount(int viewCount);
    }

    /**
     * Fetches recent chat for a room from the tmi host; the query asks for at most 50 messages. No
     * client id or token is set on this request.
     */
    public static void getChatMessages(String channelId, String tag, final ChatMessagesCallback callback) {
        Logger.info(TAG, "obtainChatMessages------");
        if (TextUtils.isEmpty(channelId)) {
            Logger.info(TAG, "obtainChatMessages, channel id is null..");
            notifyError(callback, null);
            return;
        }

        String Path = "https://tmi.twitch.tv/api/rooms" + "/" + channelId + "/recent_messages?count=50";
        TwitchJsonRequest request = new TwitchJsonRequest(
                0, // GET
                Path,
                null,
                response -> {
                    Logger.info(TAG, "obtainChatMessages = " + response);
                    List<ChatMessage> messages = TwitchResponseParser.parseChatMessages(response);
                    // When parsing yields null, neither onChatMessages nor onError is called, so
                    // the caller hears nothing for that request.
                    if (messages != null) {
                        if (callback != null) {
                            callback.onChatMessages(messages);
                        }
                    }


                },
                error -> {
                    Logger.info(TAG, "obtainChatMessages error = " + error.toString());
                    notifyError(callback, error);
                }
        );
        request.setShouldCache(false);
        TwitchRequestManager.addRequest(request, tag);
    }

    public interface ChatMessagesCallback extends ErrorCallback {
        void onChatMessages(List<ChatMessage> messages);
    }


    /**
     * Searches games by name, with the name percent-encoded by Uri.encode before it goes into the
     * query string.
     */
    public static void searchGame(String gameName, String tag, final SearchGameCallback callback) {
        Logger.info(TAG, "searchGame------");
        String Path = "https://api.twitch.tv/kraken/search/games?query=" + Uri.encode(gameName);
        Logger.info(TAG, "origin url = " + Path);
        String validUrl = Path.replace(" ", "+");
        Logger.info(TAG, "search url = " + validUrl);
        TwitchJsonRequest request = new TwitchJsonRequest(
                0, // GET
                validUrl,
                null,
                response -> {
                    Logger.info(TAG, "searchGame = " + response);
                    List<StreamCredentials> games = TwitchResponseParser.parseGames(response);
                    // Unlike the chat call, a null parse result here is reported as an error.
                    if (games != null) {
                        if (callback != null) {
                            callback.onGamesFound(games);
                        }
                    } else {
                        notifyError(callback, null);
                    }


                },
                error -> {
                    Logger.info(TAG, "searchGame error = " + error.toString());
                    notifyError(callback, error);
                }
        );
        request.setShouldCache(false);
        request.setClientId(CLIENT_ID);
        TwitchRequestManager.addRequest(request, tag);
    }

    public interface SearchGameCallback extends ErrorCallback {
        void onGamesFound(List<StreamCredentials> games);
    }
}
