/*
 * Fetches one page of a channel's live-video history with a Volley GET to lvportal/liveHistory.do,
 * sending language, channel id, page number and page size. Results go back through a
 * LiveHistoryCallback. The JSON reply carries channel fields at the top level and the videos in a
 * "list" array. parseChannelResponse builds one ChannelInfo from the top-level fields, and
 * parseVideoList attaches that same instance to every LiveVideoInfo. Requests are tagged "chmng"
 * and uncached, so cancelRequests can drop any that are still pending.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.channel;

import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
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

public class LiveHistoryLoader {

    // 15 s timeout, one retry
    private static RetryPolicy createRetryPolicy() {
        // With a backoff multiplier of 1 the retry doubles the timeout: 15000 ms for the first
        // attempt, then 15000 + 15000 × 1 = 30000 ms for the retry.
        return new DefaultRetryPolicy(15000, 1, 1f);
    }

    /**
     * onLoaded can receive null instead of a list when the required channel fields are missing or
     * the video list is absent or empty; onError is not called in those cases.
     */
    public interface LiveHistoryCallback {
        void onLoaded(List<LiveVideoInfo> infos);

        void onError(VolleyError error);
    }

    public static void cancelRequests() {
        VolleyHolder.cancelByTag("chmng");
    }

    /**
     * Page number and size are sent to the server exactly as given, without any range check.
     */
    public static void loadLiveHistory(int currentPage, int pageSize,
                                String channelId, final LiveHistoryCallback callback) {
        Context context = DuRecorderApplication.getAppContext();
        final String language = context.getString(R.string.durec_current_language);

        Logger.info("chmng", "pageNumber = " + currentPage + "  channelId = " + channelId);
        requestLiveHistory(currentPage, pageSize, channelId, language,
                callback);

    }

    private static void requestLiveHistory(int currentPage, int pageSize,
                                           String channelId, String language,
                                           final LiveHistoryCallback callback) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("lang", language);
        // String.valueOf on a null String yields "null", so a null channel id is sent as that
        // text.
        parameters.put("channelId", String.valueOf(channelId));
        parameters.put("pageNumber", String.valueOf(currentPage));
        parameters.put("pageSize", String.valueOf(pageSize));
        String url = UrlBuilder.buildUrl("/v2/", "lvportal/liveHistory.do", parameters);
        Logger.info("chmng", "url:" + url);
        // Passing a null request body makes JsonObjectRequest issue a GET.
        JsonObjectRequest request = new JsonObjectRequest(url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Volley delivers responses on the main thread, so JSON parsing runs there before
                // onLoaded is called.
                if (callback != null) {
                    List<LiveVideoInfo> infos = parseChannelResponse(response);
                    callback.onLoaded(infos);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onError(volleyError);
                }
            }
        });
        // With caching off, each page request goes to the network instead of returning a stored
        // copy.
        request.setShouldCache(false);
        // This tag must match the one in cancelRequests for cancellation to reach this request.
        request.setTag((Object) "chmng");
        request.setRetryPolicy(createRetryPolicy());
        VolleyHolder.addRequest(request);
    }

    /**
     * channelId, channelName and channelAvatarUrl are required, and missing any one of them
     * returns null. The remaining fields are optional and default to 0 or "".
     */
    private static List<LiveVideoInfo> parseChannelResponse(final JSONObject response) {

        ChannelInfo info = new ChannelInfo();
        try {
            info.channelId = response.getString("channelId");
            info.channelName = response.getString("channelName");
            info.avatarUrl = response.getString("channelAvatarUrl");
        } catch (JSONException ignore) {
            return null;
        }
        // Only the exact value 1 hides the subscriber count; an absent field reads as 0, which
        // gives false.
        info.subscribeHide = (response.optInt("subscribeHide") == 1);
        info.subscribeCount = response.optInt("subscribeCount");
        info.gameId = response.optInt("gameId");
        info.gameName = response.optString("gameName");
        info.userIdentity = response.optInt("userIdentity");
        JSONArray appRecordArray = response.optJSONArray("list");
        // An absent or empty list also returns null rather than an empty list.
        if (appRecordArray != null && appRecordArray.length() > 0) {
            return parseVideoList(info, appRecordArray);
        }
        return null;
    }

    /**
     * Entries that are not JSON objects are skipped, so an array of 3 with one string entry gives
     * 2 items. Every item shares the single ChannelInfo passed in.
     */
    private static List<LiveVideoInfo> parseVideoList(ChannelInfo channelInfo, JSONArray jsonArray) {
        List<LiveVideoInfo> infoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            if (object != null) {
                LiveVideoInfo videoInfo = new LiveVideoInfo();
                videoInfo.type = 1;
                videoInfo.platform = object.optInt("platform");
                videoInfo.videoId = object.optString("videoId");
                videoInfo.videoTitle = object.optString("videoTitle");
                videoInfo.videoThumbnails = object.optString("videoThumbUrl");
                // Any non-zero value counts as live, and a missing field defaults to 0, which
                // gives false.
                videoInfo.isLiving = (object.optInt("living", 0) != 0);
                videoInfo.channelInfo = channelInfo;
                videoInfo.liveUrl = object.optString("liveChatId");
                infoList.add(videoInfo);
            }
        }
        return infoList;
    }
}
