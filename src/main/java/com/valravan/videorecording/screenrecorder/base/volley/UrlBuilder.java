/*
 * Builds request URLs as plain strings for Volley. The base goes through BackendHost.rewrite, then
 * the version segment or "/", then the action and "?". Next come either the shared stat parameters
 * with fixed app fields, the cached Android ID and an optional op value, or only the app's version
 * name. Caller parameters follow, with URL-encoded values.
 */
package com.valravan.videorecording.screenrecorder.base.volley;

import android.text.TextUtils;

import com.daldato.DXStatService.stat.StatParams;
import com.daldato.DXStatService.utils.NetworkInfoUtils;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.settings.debug.DebugPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screenrecorder.base.net.ApiClient;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Volley请求URL的构建工具，拼接公共参数与请求参数。
 */
public class UrlBuilder {

    private static final String TAG = "UrlBuilder";

    /**
     * Read again on each call while it is still null or empty, then reused.
     */
    private static String cachedAndroidId;

    /**
     * Same as the four-argument form with the common parameters turned on.
     */
    public static String buildUrl(String version, String action, Map<String, String> params) {
        return buildUrl(version, action, params, true);
    }

    /**
     * To build URL from some primitive parameters
     *
     * @param netVersion          To specify any specified version of API, If null or empty "/" is used
     * @param action              cannot be null or empty
     * @param params              parameterMap
     * @param isAppendCommonParam whether append common parameters or not.
     * @return request url
     */
    public static String buildUrl(String netVersion, String action, Map<String, String> params, boolean isAppendCommonParam) {
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("action must not be null");
        }
        StringBuilder builder = new StringBuilder();

        builder.append(getBaseUrl());
        // netVersion must supply its own slashes, since action follows it directly: "/v1/" and
        // "videos" give base + "/v1/videos?", while null gives base + "/videos?".
        if (!TextUtils.isEmpty(netVersion)) {
            builder.append(netVersion);
        } else {
            builder.append("/");
        }
        builder.append(action).append("?");
        if (isAppendCommonParam) {
            builder.append(StatParams.getCommonParams(DuRecorderApplication.getAppContext()));
            builder.append("&os=").append("android");
            builder.append("&sv=").append("1.0.0");
            builder.append("&svn=").append("V1.0.0");
            builder.append("&vn=").append("1.7.2.3");
            builder.append("&aid=").append(getCachedAndroidId());
            // The op value is added only when the URL built so far contains no "op" text anywhere,
            // including the base and the common parameters.
            if (builder.indexOf("op") == -1) {
                String op = NetworkInfoUtils.getNetworkOperator(DuRecorderApplication.getAppContext());
                // In debug builds a non-empty value from DebugPrefs.getKey replaces the real one.
                if (FeatureFlags.DEBUG) {
                    String debugOp = DebugPrefs.getKey();
                    Logger.info(TAG, "debug input network operator:" + debugOp);
                    if (!TextUtils.isEmpty(debugOp)) {
                        op = debugOp;
                    }
                }
                if (!TextUtils.isEmpty(op)) {
                    builder.append("&op=").append(op);
                }
            }
        } else {
            // This branch still puts a parameter right after "?", so the caller parameters below
            // can each start with "&".
            builder.append("vn=").append(PackageUtils.getVersionName(DuRecorderApplication.getAppContext()));
        }
        // Keys go in unencoded and values are UTF-8 form-encoded, so {"q": "a b"} adds "&q=a+b";
        // the order follows the map's own iteration order.
        if (params != null) {
            for (String key : params.keySet()) {
                builder.append("&").append(key).append("=");
                try {
                    builder.append(URLEncoder.encode(params.get(key), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
        }
        Logger.info(TAG, "request url:" + builder.toString());
        return builder.toString();
    }

    private static String getCachedAndroidId() {
        if (TextUtils.isEmpty(cachedAndroidId)) {
            cachedAndroidId = ApiClient.getAndroidId(DuRecorderApplication.getAppContext());
        }
        return cachedAndroidId;
    }

    /**
     * The fixed base passes through BackendHost.rewrite, the same class ApiClient adds as its last
     * interceptor.
     */
    private static String getBaseUrl() {
        return BackendHost.rewrite("https://api.recorder.example");
    }
}
