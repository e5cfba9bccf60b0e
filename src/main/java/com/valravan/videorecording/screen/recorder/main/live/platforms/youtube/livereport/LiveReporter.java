/*
 * Reports the start and end of a live broadcast to a server as JSON POSTs through Volley.
 * reportStart builds a LiveStartInfo from BroadcastSettings and the stream config, stores its
 * videoId as the live session id, then sends it. reportStop and recoverFromForceStop send a
 * LiveStopInfo, and the stop request clears the stored id whether it succeeds or fails. A stored
 * id that was never cleared lets recoverFromForceStop send that stop later, provided no broadcast
 * is live.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.livereport;

import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeStreamConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.videos.live.LiveFeedSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.volley.UrlBuilder;
import com.valravan.videorecording.screenrecorder.base.volley.VolleyHolder;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveReporter {


    public static void reportStart(final BroadcastSettings settings){
        // Nothing is reported unless the settings say recording is on; reportStop applies the same
        // guard.
        if (!settings.isRecording()){
            return;
        }

        // Fields come straight from the BroadcastSettings getters as assigned below; channelId,
        // taken from getDescription(), is also the key for the stream config lookup.
        LiveStartInfo startInfo = new LiveStartInfo();
        startInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        startInfo.videoId = settings.getCover();
        startInfo.videoUrl = settings.getVideoUrl();
        startInfo.videoTitle = settings.getTitle();
        startInfo.videoThumbUrl = settings.getThumbnailUrl();
        startInfo.channelId = settings.getDescription();

        startInfo.liveChatId = settings.getPrivacy();
        startInfo.liveEmbed = settings.isLiveEnabled();
        startInfo.gameId = settings.getLanguage();

        YouTubeStreamConfig.StreamOptions streamOptions = YouTubeStreamConfig.getStreamConfig(startInfo.channelId);
        // With no stream config the channel fields stay null, 0 and false and the report is still
        // sent, unlike reportStop, which gives up.
        if (streamOptions!= null) {
            startInfo.channelName = streamOptions.description;
            startInfo.channelAvatarUrl = streamOptions.privacyStatus;
            startInfo.subscribeCount = streamOptions.startDelayMillis;
            startInfo.subscribeHide = streamOptions.enabled;
        }

        sendStartRequest(startInfo);
    }

    private static void sendStartRequest(final LiveStartInfo startInfo){
        JSONObject requestJson = buildStartJson(startInfo);
        // A JSON failure aborts before the session id is stored, so no stop will later be sent for
        // it.
        if (requestJson == null){
            return;
        }

        // Stored before the request goes out, so the id is kept even if the start request fails,
        // and a later stop or recovery will still report it.
        LiveFeedSettings.setLiveSessionId(startInfo.videoId);

        Map<String, String> reqParams = new HashMap<>(2);
        reqParams.put("lang", startInfo.locale);
        // liveNotEmbed=1 is added only when embedding is off; otherwise the map holds just lang.
        if (!startInfo.liveEmbed){
            reqParams.put("liveNotEmbed", "1");
        }

        final String url = UrlBuilder.buildUrl("/v2/", "lvportal/start.do", reqParams);
        if (FeatureFlags.DEBUG) {
            Logger.info("livfosh", "url:" + url);
            Logger.info("livfosh", "requestJson:" + requestJson);
        }

        // Volley sends a POST because a body is given; the callbacks only log, and only in debug
        // builds.
        JsonObjectRequest result = new JsonObjectRequest(url, requestJson,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (FeatureFlags.DEBUG) Logger.info("livfosh", "response"+response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (FeatureFlags.DEBUG) Logger.info("livfosh", "error"+error);
                    }
                });
        result.setShouldCache(false);
        // 20 s initial timeout, 3 retries, backoff 2: Volley adds the timeout times 2 on each
        // retry, giving 20, 60, 180 and 540 s over up to four attempts.
        result.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20 * 1000, 3, 2f));
        VolleyHolder.addRequest(result);
    }

    private static JSONObject buildStartJson(LiveStartInfo startInfo){
        JSONObject json = new JSONObject();
        try {
            // A null String field drops its key, because org.json put removes the mapping for a
            // null value; booleans are sent as 1 or 0.
            json.put("locale", startInfo.locale);
            json.put("platform", startInfo.platform);
            json.put("videoId", startInfo.videoId);
            json.put("videoUrl", startInfo.videoUrl);
            json.put("videoTitle", startInfo.videoTitle);
            json.put("videoThumbUrl", startInfo.videoThumbUrl);
            json.put("channelId", startInfo.channelId);
            json.put("channelName", startInfo.channelName);
            json.put("channelAvatarUrl", startInfo.channelAvatarUrl);
            json.put("subscribeCount", startInfo.subscribeCount);
            json.put("subscribeHide", (startInfo.subscribeHide ? 1 : 0));
            json.put("liveChatId", startInfo.liveChatId);
            json.put("liveEmbed", (startInfo.liveEmbed ? 1 : 0));
            json.put("gameId", startInfo.gameId);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    public static void reportStop(BroadcastSettings settings,int liveWatcher){
        if (!settings.isRecording()){
            return;
        }

        LiveStopInfo stopInfo = new LiveStopInfo();
        stopInfo.videoId = settings.getCover();
        stopInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
        // viewCount is always reported as 0; liveWatcher carries the caller's count.
        stopInfo.viewCount = 0;
        stopInfo.liveWatcher = liveWatcher;

        YouTubeStreamConfig.StreamOptions streamOptions = YouTubeStreamConfig.getStreamConfig(settings.getDescription());
        // Without a stream config no stop is sent and the stored session id stays, leaving it for
        // recoverFromForceStop.
        if (streamOptions == null) {
            return;
        }
        stopInfo.subscribeCount = streamOptions.startDelayMillis;
        stopInfo.subscribeHide = streamOptions.enabled;

        sendStopRequest(stopInfo);
    }

    private static void sendStopRequest(final LiveStopInfo stopInfo) {
        if (stopInfo == null) {
            return;
        }
        JSONObject requestJson = buildStopJson(stopInfo);
        if (requestJson == null){
            return;
        }
        Map<String, String> reqParams = new HashMap<>(2);
        reqParams.put("lang", stopInfo.locale);
        final String url = UrlBuilder.buildUrl("/v2/", "lvportal/stop.do", reqParams);

        JsonObjectRequest result = new JsonObjectRequest(url, requestJson,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared on success and on final error alike, so a stop that fails after
                        // its retries is not sent again by recoverFromForceStop.
                        LiveFeedSettings.setLiveSessionId("");
                        if (FeatureFlags.DEBUG) Logger.info("livfosh", "response"+response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LiveFeedSettings.setLiveSessionId("");
                        if (FeatureFlags.DEBUG) Logger.info("livfosh", "error"+error);
                    }
                });
        result.setShouldCache(false);
        result.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(20 * 1000, 3, 2f));
        VolleyHolder.addRequest(result);
    }

    public static void recoverFromForceStop(){
        String liveSessionId = LiveFeedSettings.getLiveSessionId();
        // Skips when no id is stored or LiveStatus.living is true, so the id of a broadcast that
        // is still live is not stopped.
        if (TextUtils.isEmpty(liveSessionId) || LiveStatus.living){
            return;
        }

        Logger.info("livfosh", "recoverFromForceStop:" + liveSessionId);
        // Only videoId and locale are set; platform is 1 from the constructor, and the counts and
        // subscribeHide go out as 0.
        LiveStopInfo stopInfo = new LiveStopInfo();
        stopInfo.videoId = liveSessionId;
        stopInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);

        sendStopRequest(stopInfo);
    }

    private static JSONObject buildStopJson(LiveStopInfo stopInfo){
        JSONObject json = new JSONObject();
        try {
            json.put("platform", stopInfo.platform);
            json.put("videoId", stopInfo.videoId);
            json.put("viewCount", stopInfo.viewCount);
            json.put("liveWatcher", stopInfo.liveWatcher);
            json.put("subscribeCount", stopInfo.subscribeCount);
            json.put("subscribeHide", (stopInfo.subscribeHide ? 1 : 0));
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
