/*
 * Fetches a promotion page as JSON from "portal/activityPages.do", with lang and name as
 * parameters that UrlBuilder adds to the URL, and hands the result to a LoadCallback. The request
 * goes through the shared Volley queue with response caching turned off. If the callback is null,
 * the result is dropped.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valravan.videorecording.screenrecorder.base.volley.UrlBuilder;
import com.valravan.videorecording.screenrecorder.base.volley.VolleyHolder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PromotionLoader {

    public void loadPromotion(final String language, final String name, final LoadCallback callback) {
        String url = UrlBuilder.buildUrl("/v2/", "portal/activityPages.do", buildParams(language, name));

        // A null request body makes Volley's JsonObjectRequest send a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // The VolleyError is not passed on, so the caller only learns that the load
                    // failed.
                    callback.onError();
                }
            }
        });

        // Caching is turned off so that a stored copy of the page is not served in place of a
        // fresh one.
        request.setShouldCache(false);
        VolleyHolder.addRequest(request);
    }

    private static Map<String, String> buildParams(String lang, String name) {
        Map<String, String> params = new HashMap<>();
        params.put("lang", lang);
        params.put("name", name);
        return params;
    }

    /**
     * Each request calls exactly one of these methods, and only if a callback was given.
     */
    interface LoadCallback {

        void onSuccess(JSONObject data);

        void onError();
    }
}
