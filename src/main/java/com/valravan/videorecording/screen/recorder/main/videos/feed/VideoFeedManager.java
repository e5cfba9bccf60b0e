/*
 * Static helpers that fetch feed labels and paged video lists from the portal endpoints with
 * Volley and parse the JSON into FeedVideo and VideoFeedItem objects. loadLabels and loadVideos
 * parse on a background thread through ThreadUtils.runAsync and deliver results on the main thread
 * with runOnMain, while loadAllVideos parses and delivers inside the Volley listener itself.
 * Callbacks may be null, and every request turns off Volley's response cache. getBehavior reads an
 * integer flag from a data pipe config.
 */
package com.valravan.videorecording.screen.recorder.main.videos.feed;

import android.text.TextUtils;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.volley.UrlBuilder;
import com.valravan.videorecording.screenrecorder.base.volley.VolleyHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedManager {

    /**
     * Fetches all labels; parsing runs off the main thread and the list, possibly null, is handed
     * back on the main thread.
     */
    public static void loadLabels(final LabelListCallback callback) {
        String url = UrlBuilder.buildUrl(null, "portal/listAllLabels.do", null);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                ThreadUtils.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<FeedVideo> list = parseLabels(response);
                        if (callback != null) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoaded(list);
                                }
                            });
                        }

                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        request.setShouldCache(false);
        VolleyHolder.addRequest(request);
    }

    /**
     * Keeps only entries with status 1, then sorts them with FeedVideo's natural order. Returns
     * null for an empty array, and also as soon as any entry lacks id or name; e.g. one entry
     * without an id makes the whole result null, even if other labels were read.
     */
    private static ArrayList<FeedVideo> parseLabels(JSONArray response) {

        int count = response.length();
        if (count > 0) {
            ArrayList<FeedVideo> list = new ArrayList<FeedVideo>(count);

            for (int i = 0; i < count; ++i) {
                try {
                    JSONObject object = response.getJSONObject(i);
                    int status = object.optInt("status");
                    if (status == 1) {
                        FeedVideo label = new FeedVideo();
                        label.id = object.getInt("id");
                        label.name = object.getString("name");
                        // seq defaults to 1 when the entry omits it.
                        label.seq = object.optInt("seq", 1);
                        label.status = status;
                        label.updateDate = object.optString("updateDate");
                        label.createDate = object.optString("createDate");
                        list.add(label);
                    }
                } catch (JSONException e) {
                    return null;
                }
            }
            Collections.sort(list);
            return list;
        }
        return null;
    }

    /**
     * Fetches one page for a label, with page and pageSize passed as the pageNumber and pageSize
     * query parameters.
     */
    public static void loadVideos(final int labelId, final int page, final int pageSize, final VideoListCallback callback) {

        String url = UrlBuilder.buildUrl(null, "portal/listVideos.do", buildParams(labelId, page, pageSize));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (callback != null) {
                    // Fires as soon as the response arrives and before parsing, which is what lets
                    // callers time the request alone.
                    callback.onResponse();
                }

                ThreadUtils.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<VideoFeedItem> list = null;
                        int totalCount = 0;
                        // A missing success flag leaves the list null and the total 0; success
                        // false still reads totalRows but leaves the list null. Either way
                        // onLoaded runs, and onError is reserved for Volley failures.
                        try {
                            boolean success = response.getBoolean("success");
                            totalCount = response.optInt("totalRows");
                            if (success) {
                                list = parseVideos(response);
                            }
                        } catch (JSONException e) {
                        }

                        if (callback != null) {
                            final ArrayList<VideoFeedItem> result = list;
                            final int count = totalCount;
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoaded(result, count);
                                }
                            });

                        }

                    }
                });


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // The message comes from the Volley error and can be null.
                    callback.onError(error.getMessage());
                }
            }
        });
        request.setShouldCache(false);
        VolleyHolder.addRequest(request);
    }

    /**
     * Returns the status-1 rows of the rows array, with optional fields defaulting to 0 or an
     * empty string. Returns null if rows is missing or empty, or if any kept row lacks id, author,
     * name, videoUrl or imgUrl; if every row is filtered out, the result is an empty list rather
     * than null.
     */
    private static ArrayList<VideoFeedItem> parseVideos(JSONObject response) {
        try {
            JSONArray array = response.getJSONArray("rows");
            int count = array.length();
            if (count > 0) {
                ArrayList<VideoFeedItem> list = new ArrayList<VideoFeedItem>(count);
                for (int i = 0; i < count; ++i) {
                    JSONObject object = array.getJSONObject(i);
                    int status = object.optInt("status");
                    if (status == 1) {
                        VideoFeedItem feedItem = new VideoFeedItem();
                        feedItem.id = object.getInt("id");
                        feedItem.labelId = object.optInt("labelId");
                        feedItem.author = object.getString("author");
                        feedItem.name = object.getString("name");
                        feedItem.videoUrl = object.getString("videoUrl");
                        feedItem.imgUrl = object.getString("imgUrl");
                        feedItem.sourceCreateDate = object.optString("sourceCreateDate");
                        feedItem.updateDate = object.optString("updateDate");
                        feedItem.createDate = object.optString("createDate");
                        feedItem.status = status;
                        feedItem.labelName = object.optString("labelName");
                        feedItem.description = object.optString("description");
                        feedItem.skipSecond = object.optInt("skipSecond");
                        list.add(feedItem);
                    }
                }
                return list;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Puts each value as a decimal string; e.g. label 3, page 2, size 20 gives labelId=3,
     * pageNumber=2, pageSize=20.
     */
    private static Map<String, String> buildParams(int labelId, int page, int pageSize) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("labelId", String.valueOf(labelId));
        params.put("pageNumber", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        return params;
    }

    /**
     * Reads the "behavior" value from the data pipe config, 0 if absent or unparsable.
     */
    public static int getBehavior(){
        String pipeData = DataPipeManager.getInstance().getPipeData(13);

        Logger.info("VideoFeedManager","data pipe:" +pipeData);

        if (TextUtils.isEmpty(pipeData)) {
            return 0;
        }
        int behavior = 0;
        try {
            JSONObject object = new JSONObject(pipeData);
            behavior = object.optInt("behavior",0);
        } catch (JSONException e) {
        }

        return behavior;
    }



    public interface LabelListCallback {
        public void onLoaded(ArrayList<FeedVideo> result);

        public void onError(String error);
    }

    /**
     * After a response arrives, onResponse is called first and then onLoaded; onError is called
     * instead only when the request itself fails.
     */
    public interface VideoListCallback {
        public void onResponse();

        public void onLoaded(ArrayList<VideoFeedItem> response, int totalCount);

        public void onError(String error);
    }



    /**
     * Requests page 1 of 20 items with labelId 0 through buildParams; unlike loadVideos, it parses
     * and calls onLoaded directly inside the Volley listener, without moving to a background
     * thread.
     */
    public static void loadAllVideos(final VideoListCallback callback) {

        int pageNumber = 1;
        int pageSize = 20;
        String url = UrlBuilder.buildUrl(null, "portal/listVideos.do", buildParams(0, pageNumber, pageSize));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (callback != null) {
                    callback.onResponse();
                }

                ArrayList<VideoFeedItem> list = null;
                int totalCount = 0;
                try {
                    boolean success = response.getBoolean("success");
                    totalCount = response.optInt("totalRows");
                    if (success) {
                        list = parseVideos(response);
                    }
                } catch (JSONException e) {
                }

                if (callback != null) {
                    final ArrayList<VideoFeedItem> result = list;
                    final int count = totalCount;
                    callback.onLoaded(result, count);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        request.setShouldCache(false);
        VolleyHolder.addRequest(request);
    }

}
