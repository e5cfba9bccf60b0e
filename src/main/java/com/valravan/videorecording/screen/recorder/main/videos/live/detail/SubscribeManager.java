/*
 * Checks, subscribes to and unsubscribes from a channel for the logged-in user, sharing state
 * across calls through two static fields: a cached subscription item and a cancel flag.
 * checkSubscription needs a login, fetches the user's own channel id, and when the target differs
 * runs CheckSubscriptionTask on a new thread, which tries the cached item before
 * YouTubeApi.listChannels. subscribe and unsubscribe both run checkSubscription first and then
 * start SubscribeTask or UnsubscribeTask as needed. Every result is posted to the main thread
 * through ThreadHelper and dropped if cancel() has run since the last public call. Successes also
 * send a local action_subscribe_state_change broadcast carrying the new state and the channel id.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.broadcast.PlaylistItem;

import java.util.List;

/**
 * 频道订阅管理类，提供订阅检查、订阅和取消订阅功能
 */
public class SubscribeManager {
    /** 当前订阅信息 */
    private static PlaylistItem currentSubscription;

    /** 任务是否被取消 */
    private static boolean cancelled;

    /**
     * 检查指定频道的订阅状态
     * 
     * @param channelId 频道ID
     * @param callback 检查结果回调
     */
    public static void checkSubscription(String channelId, SubscriptionCheckCallback callback) {
        // Resetting the flag here means an earlier cancel() no longer suppresses anything,
        // including results of older tasks that are still running.
        cancelled = false;
        // 检查用户是否已登录
        if (!isUserLoggedIn()) {
            Logger.info("SubscribeManager", "检查是否订阅失败，原因:用户未登录");
            // A user who is not logged in gets onResult(false), not onError.
            notifyCheckResult(callback, false, false);
            return;
        }
        Logger.info("SubscribeManager", "检查是否为登录用户本人频道");
        YoutubeChannelFetcher.fetchChannelId(new YoutubeChannelFetcher.ChannelIdCallback() {
            @Override
            public void onChannelIdResult(YoutubeChannelFetcher.ChannelIdResult idResult) {
                String myChannelId = idResult.getChannelId();
                if (isSameChannel(channelId, myChannelId)) {
                    Logger.info("SubscribeManager", "当前用户channelId与订阅channelId一致，为主播本人");
                    // replace=true makes notifyCheckResult call onError. This is the only place
                    // that happens, so onError means "own channel" rather than "not subscribed".
                    notifyCheckResult(callback, false, true);
                    return;
                }
                // Runs on a new thread because CheckSubscriptionTask may make a network call.
                new Thread(new CheckSubscriptionTask(channelId, callback)).start();
            }

            @Override
            public void onAuthFailed() {
                Logger.info("SubscribeManager", "获取用户channelId失败:");
                // Auth failure reports "not subscribed" through onResult(false), so subscribe goes
                // on to start SubscribeTask and unsubscribe reports success.
                notifyCheckResult(callback, false, false);
            }

            @Override
            public void onError(Exception exception) {
                Logger.info("SubscribeManager", "获取用户channelId失败:", exception);
                // Fetch errors are treated the same way as auth failure: onResult(false).
                notifyCheckResult(callback, false, false);
            }
        });

    }

    private static boolean isSameChannel(String channelId, String myChannelId) {
        return TextUtils.equals(channelId, myChannelId);
    }

    /**
     * Only one item is cached. It matches when its snippet.thumbnails.size equals channelId, and
     * any null along snippet and thumbnails gives false, which sends the caller on to the network
     * check.
     */
    private static boolean matchesSubscribedChannel(String channelId) {
        if (currentSubscription == null) {
            return false;
        }
        PlaylistItem.PlaylistSnippet snippet = currentSubscription.snippet;
        if (snippet == null) {
            return false;
        }
        PlaylistItem.PlaylistSnippet.PlaylistThumbnail thumbnail = snippet.thumbnails;
        if (thumbnail == null) {
            return false;
        }

        Logger.info("SubscribeManager", "  - Id: " + currentSubscription.id);
        Logger.info("SubscribeManager", "  - ChannelId: " + snippet.title);
        Logger.info("SubscribeManager", "  - AuthorChannelId: " + thumbnail.size);
        Logger.info("SubscribeManager", "\n-------------------------------------------------------------\n");
        PlaylistItem.PlaylistSnippet.PlaylistThumbnail item = thumbnail;
        // The match uses the size field of the cached item's thumbnail, not its id. The id is kept
        // for the unsubscribe call.
        return TextUtils.equals(item.size, channelId);
    }

    /**
     * 通知检查结果
     */
    private static void notifyCheckResult(final SubscriptionCheckCallback callback, final boolean result, final boolean replace) {
        // Posts to the main thread. replace selects onError; otherwise result goes to onResult.
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the runnable runs, not when it is posted, so a cancel() in
                // between drops the result.
                if (cancelled) {
                    return;
                }
                if (replace) {
                    callback.onError();
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * 检查订阅状态的任务
     */
    private static class CheckSubscriptionTask implements Runnable {
        private String channelId;
        private SubscriptionCheckCallback callback;

        private CheckSubscriptionTask(String channelId, SubscriptionCheckCallback callback) {
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A cached match answers true with no request. For example, checking the channel just
            // subscribed to by SubscribeTask is answered locally.
            if (matchesSubscribedChannel(channelId)) {
                Logger.info("SubscribeManager", "本地检查已经订阅");
                notifyCheckResult(callback, true, false);
                return;
            }
            Logger.info("SubscribeManager", "开始网络检查是否订阅");
            try {
                List<PlaylistItem> channels = YouTubeApi.listChannels(channelId);
                // A null or empty list means not subscribed. On a hit only the first item is
                // cached, and its id is what unsubscribe later deletes.
                boolean result = channels != null && !channels.isEmpty();
                Logger.info("SubscribeManager", "检查是否已经订阅成功:" + result);
                if (result) {
                    currentSubscription = channels.get(0);
                }
                notifyCheckResult(callback, result, false);
            } catch (Exception e) {
                Logger.info("SubscribeManager", "检查是否订阅失败:", e);
                // Any exception is reported as not subscribed, so a following subscribe call still
                // attempts the subscription.
                notifyCheckResult(callback, false, false);
            }
        }
    }

    /**
     * 订阅频道
     * 
     * @param channelId 频道ID
     * @param callback 订阅结果回调
     */
    public static void subscribe(String channelId, final SubscribeCallback callback) {
        cancelled = false;
        // The check decides what happens next. Already subscribed reports success with no request,
        // onError (own channel) reports failure with needAuth true, and anything else starts
        // SubscribeTask.
        checkSubscription(channelId, new SubscriptionCheckCallback() {
            @Override
            public void onResult(boolean subscribed) {
                Logger.info("SubscribeManager", "本地检查该频道订阅状态:" + subscribed);
                if (subscribed) {
                    notifySubscribeResult(true, false, channelId, callback);
                    return;
                }
                new Thread(new SubscribeTask(channelId, callback)).start();
            }

            @Override
            public void onError() {
                notifySubscribeResult(false, true, channelId, callback);
            }
        });
    }

    /**
     * 通知订阅结果
     */
    private static void notifySubscribeResult(final boolean success, final boolean needAuth, final String channelId, final SubscribeCallback callback) {
        // Delivered on the main thread and suppressed when cancelled. On success the callback runs
        // first, then the state broadcast carrying true.
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    Logger.info("SubscribeManager", "被取消");
                    return;
                }
                if (success) {
                    callback.onSuccess(channelId);
                    Context context = DuRecorderApplication.getAppContext();
                    Intent intent = new Intent("action_subscribe_state_change");
                    intent.putExtra("extra_subscribe_state", true);
                    intent.putExtra("extra_channel_id", channelId);
                    // LocalBroadcastManager delivers only to receivers registered in this process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    callback.onFailure(needAuth);
                }
            }
        });
    }

    /**
     * 订阅任务
     */
    private static class SubscribeTask implements Runnable {
        private String channelId;
        private SubscribeCallback callback;

        private SubscribeTask(String channelId, SubscribeCallback callback) {
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Logger.info("SubscribeManager", "开始订阅请求 " + channelId);
                // A non-null result is cached as currentSubscription, so a later check for this
                // channel is answered locally.
                PlaylistItem playlistItem = YouTubeApi.createChannel(channelId);
                boolean success = playlistItem != null;
                if (success) {
                    Logger.info("SubscribeManager", "订阅成功");
                    currentSubscription = playlistItem;
                    notifySubscribeResult(true, false, channelId, callback);
                    return;
                }
                Logger.info("SubscribeManager", "订阅失败");
                notifySubscribeResult(false, false, channelId, callback);
            } catch (Exception e) {
                String message = e.getMessage();
                Logger.info("SubscribeManager", "订阅失败:" + message);

                // needAuth is true only when the exception message contains both "400" and "own
                // channel". For example, "400 ... own channel" gives true, while a 403 message or
                // a null message gives false.
                if (message != null && message.contains("400") && message.contains("own channel")) {
                    notifySubscribeResult(false, true, channelId, callback);
                } else {
                    notifySubscribeResult(false, false, channelId, callback);
                }
            }
        }
    }

    /**
     * 取消订阅
     * 
     * @param channelId 频道ID
     * @param callback 取消订阅结果回调
     */
    public static void unsubscribe(String channelId, final SubscribeCallback callback) {
        cancelled = false;
        checkSubscription(channelId, new SubscriptionCheckCallback() {
            @Override
            public void onResult(boolean subscribed) {
                Logger.info("SubscribeManager", "检查该频道订阅状态:" + subscribed);
                if (subscribed) {
                    // The id comes from currentSubscription, which the check just matched or set
                    // from listChannels.
                    new Thread(new UnsubscribeTask(currentSubscription.id, channelId, callback)).start();
                    return;
                }
                // Not subscribed counts as success for unsubscribing, so the callback gets
                // onSuccess and the false-state broadcast is sent with no request.
                notifyUnsubscribeResult(true, channelId, callback);
            }

            @Override
            public void onError() {
                // The own-channel case is also reported as a successful unsubscribe.
                notifyUnsubscribeResult(true, channelId, callback);
            }
        });

    }

    /**
     * 通知取消订阅结果
     */
    private static void notifyUnsubscribeResult(final boolean success, final String channelId, final SubscribeCallback callback) {
        // Same delivery rules as the subscribe result, but the broadcast carries false and a
        // failure always passes needAuth false.
        ThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    Logger.info("SubscribeManager", "被取消");
                    return;
                }
                if (success) {
                    callback.onSuccess(channelId);
                    Context context = DuRecorderApplication.getAppContext();
                    Intent intent = new Intent("action_subscribe_state_change");
                    intent.putExtra("extra_subscribe_state", false);
                    intent.putExtra("extra_channel_id", channelId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    callback.onFailure(false);
                }
            }
        });
    }

    /**
     * 取消订阅任务
     */
    private static class UnsubscribeTask implements Runnable {
        private String subscriptionId;
        private String channelId;
        private SubscribeCallback callback;

        private UnsubscribeTask(String subscriptionId, String channelId, SubscribeCallback callback) {
            this.subscriptionId = subscriptionId;
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Logger.info("SubscribeManager", "开始删除订阅 " + subscriptionId);
                // Any exception goes to the catch, reports failure and leaves the cached item in
                // place.
                YouTubeApi.unsubscribe(subscriptionId);
                Logger.info("SubscribeManager", "删除订阅成功");
                // Clearing the cache makes the next check for this channel go to the network.
                currentSubscription = null;
                notifyUnsubscribeResult(true, channelId, callback);
            } catch (Exception e) {
                Logger.info("SubscribeManager", "删除订阅失败:" + e.getMessage());
                notifyUnsubscribeResult(false, channelId, callback);
            }
        }
    }

    /**
     * 检查用户是否已登录
     * 
     * @return 是否已登录
     */
    private static boolean isUserLoggedIn() {
        // Read on each check, so logging in or out takes effect on the next call.
        return YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext()).isLoggedIn();
    }

    /**
     * 取消当前订阅操作
     */
    public static void cancel() {
        // No running thread is stopped. Only results delivered from now until the next public call
        // are dropped, and the cache is emptied.
        cancelled = true;
        currentSubscription = null;
    }

    /**
     * needAuth is true when the check found the user's own channel or the server's error message
     * named it.
     */
    public interface SubscribeCallback {
        /**
         * 订阅成功回调
         * 
         * @param channelId 频道ID
         */
        void onSuccess(String channelId);

        /**
         * 订阅失败回调
         * 
         * @param needAuth 为true时表示该频道是当前用户本人的频道
         */
        void onFailure(boolean needAuth);
    }

    /**
     * onResult covers every outcome except the own-channel case, which arrives as onError.
     */
    public interface SubscriptionCheckCallback {
        void onResult(boolean isSubscribed);

        void onError();
    }
}
