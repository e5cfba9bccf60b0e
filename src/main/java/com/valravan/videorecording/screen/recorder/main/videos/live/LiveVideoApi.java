/*
 * Fetches the live-feed category list and paged video lists from the lvportal endpoints through
 * Volley, and reads banner data from the data pipe. Each public load method reads the current
 * language string, builds a query map and queues a non-cached JsonArrayRequest. On success the
 * array goes to a parser that turns each JSON object into a model and then calls the callback once
 * with the whole list. Both request kinds share the tag "lmvadgver", so cancelVideoRequests drops
 * category and video requests alike. loadBannerData runs synchronously and returns null instead of
 * throwing.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.CategoryItem;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveBannerInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.router.RouteRegistry;
import com.valravan.videorecording.screenrecorder.base.volley.UrlBuilder;
import com.valravan.videorecording.screenrecorder.base.volley.VolleyHolder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveVideoApi {
    /**
     * Gets either onCategoriesLoaded or onError for a request; a request cancelled through its tag
     * delivers neither.
     */
    public interface CategoryCallback {
        void onCategoriesLoaded(List<CategoryItem> categories);

        void onError(VolleyError error);
    }

    public interface VideoCallback {
        void onVideosLoaded(List<LiveVideoInfo> videos);

        void onError(VolleyError error);
    }

    /**
     * The language comes from a localized string resource, so the server receives whatever value
     * the active locale supplies for durec_current_language.
     */
    public static void loadCategories(CategoryCallback callback) {
        String language = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        requestCategories(language, callback);

    }

    private static void requestCategories(String language, final CategoryCallback callback) {
        Map<String, String> params = new HashMap<>();

        params.put("lang", language);
        String url = UrlBuilder.buildUrl("/v2/", "lvportal/listGames.do", params);
        Logger.info("lmvadgver", "url:" + url);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.info("lmvadgver", "onResponse" + response);
                // A null callback means nobody is waiting, so the response is logged and dropped
                // without parsing.
                if (callback == null) {
                    return;
                }
                parseCategories(response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("lmvadgver", "cms onErrorResponse : ", error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        // Caching is off so every call reaches the server and a refresh never returns a stored
        // list.
        jsonArrayRequest.setShouldCache(false);
        // Video requests use the same tag, so cancelVideoRequests also aborts a pending category
        // request.
        jsonArrayRequest.setTag((Object) "lmvadgver");
        jsonArrayRequest.setRetryPolicy(createRetryPolicy());
        VolleyHolder.addRequest(jsonArrayRequest);
    }

    /**
     * Entries that are not JSON objects are skipped, and absent fields fall back to opt defaults
     * (0 or the empty string). The JSON "mark" field becomes the cover. An empty array still
     * produces onCategoriesLoaded with an empty list, which LiveVideoFragment treats as a failed
     * load.
     */
    private static void parseCategories(JSONArray response, CategoryCallback callback) {
        int length = response.length();
        List<CategoryItem> categoryList = new ArrayList<>();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                JSONObject item = response.optJSONObject(i);
                if (item != null) {
                    CategoryItem category = new CategoryItem();
                    category.setId(item.optInt("id"));
                    category.setName(item.optString("name"));
                    category.setCover(item.optString("mark"));
                    category.setSortOrder(item.optInt("order"));
                    categoryList.add(category);
                }
            }
        }
        callback.onCategoriesLoaded(categoryList);
    }

    /**
     * pageNumber and pageSize go to the server unchanged; categoryId is sent as the gameId
     * parameter.
     */
    public static void loadVideos(int pageNumber, int pageSize, long categoryId, VideoCallback callback) {
        String language = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        Logger.info("lmvadgver", "pageNumber = " + pageNumber + "  gameId = " + categoryId);
        requestVideos(pageNumber, pageSize, categoryId, language, callback);
    }

    private static void requestVideos(int pageNumber, int pageSize, long gameId, String language, final VideoCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("lang", language);
        params.put("gameId", String.valueOf(gameId));
        params.put("pageNumber", String.valueOf(pageNumber));
        params.put("pageSize", String.valueOf(pageSize));
        String url = UrlBuilder.buildUrl("/v2/", "lvportal/listLives.do", params);
        Logger.info("lmvadgver", "url:" + url);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (callback == null) {
                    return;
                }
                parseVideos(response, callback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info("lmvadgver", "video feed onErrorResponse : ", error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setTag((Object) "lmvadgver");
        jsonArrayRequest.setRetryPolicy(createRetryPolicy());
        VolleyHolder.addRequest(jsonArrayRequest);
    }

    /**
     * Volley's DefaultRetryPolicy with a 15000 ms timeout, one retry and backoff multiplier 1. The
     * retry's timeout grows by 15000 × 1, so the two attempts wait 15 s and then 30 s before
     * onError fires.
     */
    private static RetryPolicy createRetryPolicy() {
        return new DefaultRetryPolicy(15000, 1, 1F);
    }

    /**
     * Cancels every queued or in-flight request tagged "lmvadgver", category requests included, so
     * their callbacks are not invoked.
     */
    public static void cancelVideoRequests() {
        VolleyHolder.cancelByTag("lmvadgver");

    }

    /**
     * Builds one LiveVideoInfo per JSON object and skips non-object entries. Each one gets a fresh
     * ChannelInfo, so channelInfo is non-null for every parsed video. Flags such as living and
     * subscribeHide arrive as integers: any nonzero value maps to true, and a missing one maps to
     * false.
     */
    private static void parseVideos(JSONArray response, VideoCallback callback) {
        List<LiveVideoInfo> videoList = new ArrayList<>();
        for (int i = 0, length = response.length(); i < length; i++) {
            JSONObject videoJson = response.optJSONObject(i);
            if (videoJson != null) {
                LiveVideoInfo video = new LiveVideoInfo();
                // Every video from this endpoint gets type 1.
                video.type = 1;
                video.platform = videoJson.optInt("platform");
                video.videoId = videoJson.optString("videoId");
                video.videoTitle = videoJson.optString("videoTitle");
                video.videoThumbnails = videoJson.optString("videoThumbUrl");
                video.isLiving = videoJson.optInt("living", 0) != 0;

                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.channelId = videoJson.optString("channelId");
                channelInfo.channelName = videoJson.optString("channelName");
                channelInfo.avatarUrl = videoJson.optString("channelAvatarUrl");
                channelInfo.channelDesc = videoJson.optString("channelDesc");
                channelInfo.userIdentity = videoJson.optInt("userIdentity");
                channelInfo.subscribeCount = videoJson.optLong("subscribeCount");
                channelInfo.subscribeHide = videoJson.optInt("subscribeHide", 0) != 0;
                channelInfo.gameId = videoJson.optInt("gameId");
                channelInfo.gameName = videoJson.optString("gameName");

                video.channelInfo = channelInfo;
                // The liveChatId field, not a URL field, is what fills liveUrl.
                video.liveUrl = videoJson.optString("liveChatId");
                Logger.info("lmvadgver", "video info = " + video.toString());
                videoList.add(video);
            }
        }
        callback.onVideosLoaded(videoList);
    }

    /**
     * Reads banner JSON from data pipe 24 synchronously. Returns null when the pipe is empty, when
     * the JSON is malformed or lacks action or thumbUrl (getString throws and the catch falls
     * through), or when RouteRegistry cannot handle the action. The name field is optional and
     * defaults to the empty string.
     */
    public static LiveBannerInfo loadBannerData() {
        final String liveFeedBannerData = DataPipeManager.getInstance().getPipeData(24);
        Logger.info("lmvadgver", "live feed banner data pipe:" + liveFeedBannerData);
        if (TextUtils.isEmpty(liveFeedBannerData)) {
            return null;
        }

        try {
            JSONObject content = new JSONObject(liveFeedBannerData);
            final String action = content.getString("action");
            // Only actions the router reports it can handle become banners, so a returned banner's
            // jumpUrl is one the router accepted.
            if (RouteRegistry.getInstance().canHandle(action)) {
                LiveBannerInfo bannerInfo = new LiveBannerInfo();
                bannerInfo.name = content.optString("name");
                bannerInfo.thumbUrl = content.getString("thumbUrl");
                bannerInfo.jumpUrl = action;
                return bannerInfo;
            }
        } catch (JSONException e) {
        }
        return null;
    }

}
