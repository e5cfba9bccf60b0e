/*
 * Polls Twitch recent chat on a fixed interval and passes on only messages newer than the last
 * timestamp seen. Each poll cancels requests still pending under this class's tag, then requests
 * the chat again. chatCallback keeps lastTimestamp, chatTotal and notifiedTotal across polls, and
 * it posts new items and changed totals to the PollCallback target through ThreadUtils. start
 * resets only the timestamp, while dispose resets all three.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatManager extends LivePoller {
    private static final String TAG = "twilichatmanager";

    private LiveConfig session;
    /**
     * Both totals use -1 to mean that nothing has been counted yet.
     */
    protected int notifiedTotal = -1;
    protected int chatTotal = -1;
    private long lastTimestamp;

    public ChatManager(LiveConfig session) {
        this.session = session;
        long second = TwitchLiveSettings.getInstance().getCheckInterval();
        Logger.info(TAG, "Twitch chat poll interval:" + second + "s.");
        // The setting is in seconds; for example, 5 becomes 5000 ms, and the long literal keeps
        // the product in long arithmetic.
        interval = second * 1000L;
    }

    @Override
    public void start(PollCallback callback) {
        super.start(callback);
        // A timestamp of -1 makes the next result count as a first poll, so the backlog is not
        // replayed after a restart.
        lastTimestamp = -1;
    }

    @Override
    protected void poll() {
        Logger.info(TAG, "POLL data......");
        TwitchRequestManager.cancelRequests(TAG);
        TwitchApi.getChatMessages(session.getRtmpServer(), TAG, chatCallback);
    }

    @Override
    protected void onPollFinished() {
        Logger.info(TAG, "notifyResult");
    }

    private TwitchApi.ChatMessagesCallback chatCallback = new TwitchApi.ChatMessagesCallback() {
        @Override
        public void onChatMessages(List<ChatMessage> messages) {
            List<ChatItem> itemList = new ArrayList<>();
            long stemp = lastTimestamp;

            // The total starts again from the last notified value, or from 0 before any
            // notification.
            chatTotal = (notifiedTotal == -1 ? 0 : notifiedTotal);
            // If a first poll returns no messages, stemp stays -1, so the next non-empty result is
            // again treated as a first poll.
            if (stemp == -1 && messages.size() > 0) {
                // first poll: only remember the newest timestamp, do not push old messages
                stemp = messages.get(messages.size() - 1).timestamp;
                Logger.info(TAG, "update time = " + stemp);
            } else {
                // Messages are compared with the previous poll's timestamp and assumed to be
                // oldest first. For example, with lastTimestamp 100 and timestamps 90, 110, 120,
                // two items are added and stemp ends at 120.
                for (int i = 0; i < messages.size(); ++i) {
                    ChatMessage message = messages.get(i);
                    long time = message.timestamp;
                    if (lastTimestamp < time) {
                        ChatItem item = new ChatItem();
                        item.index = 3;
                        item.name = message.userName;
                        item.message = message.message;
                        itemList.add(item);
                        stemp = message.timestamp;
                    }
                }
            }

            chatTotal += itemList.size();
            lastTimestamp = stemp;
            Logger.info(TAG, "current stemp = " + lastTimestamp + " " + chatTotal + " " + notifiedTotal);

            pushMessages(itemList);
            // Only changes are notified. On the first poll the total goes from -1 to 0, so a count
            // of 0 is still reported once.
            if (notifiedTotal != chatTotal) {
                notifiedTotal = chatTotal;
                Logger.info(TAG, "mChatTotal = " + notifiedTotal);
                notifyTotal(notifiedTotal);
            }

        }

        @Override
        public void onError(int error, VolleyError generalError) {
            Logger.info(TAG, "obtain chat message error.");

        }
    };

    /**
     * Runs even for an empty list. The target is read when the posted task runs, not when it is
     * posted.
     */
    private void pushMessages(final List<ChatItem> itemList) {
        ThreadUtils.post(() -> {
            if (target != null) {
                ((PollCallback) target).onMessages(itemList);
            }
        });
    }

    private void notifyTotal(final int total) {
        ThreadUtils.post(() -> {
            if (target != null) {
                ((PollCallback) target).onCommentCount(total, 3);
                ((PollCallback) target).onCommentTotal(total);
            }
        });
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void dispose() {
        super.dispose();
        notifiedTotal = -1;
        chatTotal = -1;
        lastTimestamp = -1;
    }

    public int getNotifiedTotal() {
        return notifiedTotal;
    }


    @Override
    public String getSourceUrl() {
        // Gives the last notified chat total, formatted with FormatUtils.formatOneDecimal; it is
        // -1 before any notification.
        return FormatUtils.formatOneDecimal(notifiedTotal);
    }
}
