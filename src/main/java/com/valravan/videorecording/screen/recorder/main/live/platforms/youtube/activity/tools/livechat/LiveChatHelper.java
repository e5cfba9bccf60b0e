/*
 * Static helpers for the live chat robot. requestLiveChatId works out a moderator id on a
 * background thread and hands the result to a callback through ThreadUtils.runOnMain.
 * syncRobotChannel stores a robot channel id parsed from JSON, and flags reauthorization when the
 * id changes. The update, delete and fetch helpers each build a request, attach a listener that
 * logs and forwards the result to an optional callback, and start it. Shared state lives in
 * LiveToolsPrefs and LiveSettings, and resetLiveChatDefaults rewrites the robot preferences.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.CustomReplyItem;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livechat.model.RobotSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorClassifier;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.request.youtube.SimpleRequest;
import com.valravan.videorecording.screenrecorder.request.youtube.TimedRequest;
import com.valravan.videorecording.screenrecorder.request.youtube.YoutubeAuthRequest;
import com.valravan.videorecording.screenrecorder.request.youtube.YoutubeRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.online.net.api.response.live.LiveResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveChatHelper {
    private static final String TAG = "mdrtrmngr";

    /**
     * The chat id comes first from LiveSettings.getVideoChannelId and, only if that is empty, from
     * YouTubeApi.getLiveChatId. That chat id and the robot id from preferences are then passed to
     * YouTubeApi.getLiveBroadcastId. The result of that call is what onSuccess receives.
     */
    public static void requestLiveChatId(LiveChatIdCallback callback) {
        ThreadUtils.runOnBackground(() -> {
            String liveChatId = LiveSettings.getInstance().getVideoChannelId();
            Logger.info(TAG, "local live chat id = " + liveChatId);
            if (TextUtils.isEmpty(liveChatId)) {
                // Any exception other than a sign-up-required response is swallowed here.
                // liveChatId then stays empty, so the check below reports ERROR_CODE_OTHER.
                try {
                    liveChatId = YouTubeApi.getLiveChatId();
                } catch (Exception error) {
                    if (error instanceof YouTubeJsonResponseException) {
                        YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper(
                                (YouTubeJsonResponseException) error);
                        if (YoutubeErrorClassifier.isSignupRequired(wrapper)) {
                            if (callback != null) {
                                ThreadUtils.runOnMain(() -> callback.onErrorCode(LiveChatIdCallback.ERROR_CODE_NEED_SIGNUP));
                            }
                            // Returning here stops the generic ERROR_CODE_OTHER branch below from
                            // firing as well.
                            return;
                        }
                    }
                }
                Logger.info(TAG, "request live chat id = " + liveChatId);
            }

            if (TextUtils.isEmpty(liveChatId)) {
                if (callback != null) {
                    ThreadUtils.runOnMain(() -> callback.onErrorCode(LiveChatIdCallback.ERROR_CODE_OTHER));
                }
            } else {
                String robotId = LiveToolsPrefs.getRobotChannelId(true);
                Logger.info(TAG, "robot channel id = " + robotId);
                String moderatorId = YouTubeApi.getLiveBroadcastId(liveChatId, robotId);
                Logger.info(TAG, "request moderatorId = " + moderatorId);

                // The lookups above run even when callback is null; only the delivery of the
                // result is skipped.
                if (callback != null) {
                    if (TextUtils.isEmpty(moderatorId)) {
                        ThreadUtils.runOnMain(() -> callback.onErrorCode(LiveChatIdCallback.ERROR_CODE_OTHER));
                    } else {
                        ThreadUtils.runOnMain(() -> callback.onSuccess(moderatorId));
                    }
                }
            }
        });
    }

    /**
     * Callbacks run on the main thread. onErrorCode gets one of the codes below; onSuccess receives
     * the moderator id.
     */
    public interface LiveChatIdCallback {
        int ERROR_CODE_OTHER = 1;
        int ERROR_CODE_NEED_SIGNUP = 2;

        void onErrorCode(int errorCode);

        void onSuccess(String moderatorId);
    }

    /**
     * Reads robotChannelId from the JSON text and stores it in LiveToolsPrefs, falling back to the
     * default id assigned below.
     */
    public static void syncRobotChannel(String data) {
        String robotId = "ROBOT_CHANNEL_ID_PLACEHOLDER";
        // If the text is not valid JSON or has no robotChannelId key, the default id assigned
        // above is kept.
        try {
            JSONObject obj = new JSONObject(data);
            robotId = obj.getString("robotChannelId");
            Logger.info(TAG, "remote robot channel id = " + robotId);
            // An empty remote value also falls back to the default id.
            if (TextUtils.isEmpty(robotId)) {
                robotId = "ROBOT_CHANNEL_ID_PLACEHOLDER";
            }
        } catch (JSONException ignored) {
        }
        // The old id must be read before setRobotChannelId overwrites it. Reauthorize is set only
        // when an id was stored and differs from the new one. For example, stored "A" with remote
        // "B" gives true, and nothing stored gives false.
        String lastChannelId = LiveToolsPrefs.getRobotChannelId(false);
        Logger.info(TAG, "local channel id = " + lastChannelId);
        LiveToolsPrefs.setRobotReauthorize(!TextUtils.isEmpty(lastChannelId) && !lastChannelId.equals(robotId));

        LiveToolsPrefs.setRobotChannelId(robotId);
    }

    /**
     * Sends the item through a YoutubeRequest. The listener only logs, then passes success, or the
     * failure string unchanged, to the callback if there is one.
     */
    public static void updateCustomReply(CustomReplyItem item, CustomUpdateCallback callback) {
        YoutubeRequest request = new YoutubeRequest(item, new BaseRequest.Listener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                Logger.info(TAG, "update custom success");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String error) {
                Logger.info(TAG, "update custom content failed, " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        request.start();
    }

    /**
     * Removes the reply identified by liveId through a TimedRequest, and puts liveId in both log
     * lines.
     */
    public static void deleteReply(long liveId, DeleteReplyCallback callback) {
        TimedRequest request = new TimedRequest(liveId, new BaseRequest.Listener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                Logger.info(TAG, "delete reply success, id = " + liveId);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String error) {
                Logger.info(TAG, "delete reply failed, id = " + liveId + ", msg = " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        request.start();
    }

    /**
     * Pushes the whole RobotSettings object through a YoutubeAuthRequest and forwards the outcome
     * to the callback if there is one.
     */
    public static void updateRobotSettings(RobotSettings robotSettings, RobotUpdateCallback callback) {
        YoutubeAuthRequest request = new YoutubeAuthRequest(robotSettings, new BaseRequest.Listener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                Logger.info(TAG, "update robot settings");
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(String error) {
                Logger.info(TAG, "update robot settings failed, " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        request.start();
    }

    /**
     * Fetches the robot settings with a SimpleRequest. On success the callback gets the response's
     * info field, not the whole LiveResponse.
     */
    public static void fetchRobotSettings(RobotSettingsCallback callback) {
        SimpleRequest request = new SimpleRequest(new BaseRequest.Listener<LiveResponse>() {
            @Override
            public void onSuccess(LiveResponse response) {
                Logger.info(TAG, "get robot settings");
                if (callback != null) {
                    callback.onSuccess(response.info);
                }
            }

            @Override
            public void onFailure(String error) {
                Logger.info(TAG, "get robot settings failed, " + error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        request.start();
    }

    /**
     * Turns the message robot off, turns the subscribe, reward and welcome messages on, and sets
     * the welcome duration to 600 * 1000 = 600,000.
     */
    public static void resetLiveChatDefaults() {
        LiveToolsPrefs.setMessageRobot(false);
        LiveToolsPrefs.setRobotSendSubscribeMsg(true);
        LiveToolsPrefs.setRobotSendRewardMsg(true);
        LiveToolsPrefs.setRobotSendWelcomeMsg(true);
        LiveToolsPrefs.setRobotSendWelcomeDuration(600 * 1000L);
    }

    /**
     * Callbacks for the request helpers above. onError receives the listener's failure string
     * unchanged.
     */
    public interface RobotUpdateCallback {
        void onSuccess();

        void onError(String error);
    }

    public interface DeleteReplyCallback {
        void onSuccess();

        void onError(String error);
    }

    public interface CustomUpdateCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * onSuccess receives the info field of the fetched LiveResponse.
     */
    public interface RobotSettingsCallback {
        void onSuccess(LiveResponse.RobotSettingsInfo response);

        void onError(String error);
    }
}
