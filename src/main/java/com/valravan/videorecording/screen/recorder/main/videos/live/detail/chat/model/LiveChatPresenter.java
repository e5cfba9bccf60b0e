/*
 * Keeps a copy of one live chat in step with the YouTube chat API and reports it to a
 * ChatListener. The poll task built in the constructor fetches the page after its stored token,
 * drops echoes of the user's own pending messages, appends the rest to chatMessages (capped at
 * 1500) and posts an update to the main thread. Sending first shows a CLIENT_SEND copy held in
 * both chatMessages and pendingMessages, then inserts it on a background thread; success copies
 * the server id onto it, failure removes it. The lists are shared by poller, background and main
 * threads and are touched under their own locks; setLiveChatId must come before start().
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail.chat.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Lists;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.YoutubeChannelFetcher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.videos.live.stats.LiveEvents;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.media.util.MessagePoller;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStream;
import com.valravan.videorecording.screenrecorder.broadcast.StreamListResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LiveChatPresenter {
    /**
     * Set by setLiveChatId; start() refuses an empty value, and the poll task and inserts read the
     * field each time they run.
     */
    private String liveChatId;
    /**
     * Cleared by release(); every callback checks for null, so results that arrive later are
     * dropped.
     */
    private ChatListener listener;

    /**
     * Oldest first: appends go to the tail and trimToLimit drops from the head. The listener
     * receives this list itself.
     */
    private final LinkedList<ChatMessage> chatMessages = new LinkedList<>(); // sync on chatMessages when necessary
    /**
     * Sent messages whose echo has not yet come back from the poll; removeMatched pairs and
     * removes them by author and text.
     */
    private final LinkedList<ChatMessage> pendingMessages = new LinkedList<>();

    private final LinkedList<ChatMessage> failedMessages = new LinkedList<ChatMessage>();

    private MessagePoller chatPoller;
    private MessagePoller.PollTask pollCallback;
    /**
     * start() schedules the poll task only while this is false; stop() resets it.
     */
    private boolean pollingStarted = false;

    private volatile boolean running = true;

    private boolean ownerDisabledChat;

    /**
     * One poll's outcome; when disabled is true the other fields are left unset.
     */
    class PollResult {
        List<ChatMessage> messages;
        String nextToken;
        long pollIntervalMs;
        boolean disabled;

        PollResult(boolean disabled) {
            this.disabled = disabled;
        }
    }

    /**
     * Only builds the poll task; nothing is requested until start() schedules it.
     */
    public LiveChatPresenter() {
        long interval = LiveSettings.getInstance().getOfflineCheckPollInterval();
        // The setting times 1000, e.g. 5 becomes 5000 ms; this is also the floor for the delay set
        // after each poll.
        long checkIntervalMillis = interval * 1000;
        Log.d("LiveChatPresenter", "LiveChatManager: "+checkIntervalMillis);
        pollCallback = new MessagePoller.PollTask((int) checkIntervalMillis, 565) {
            // Kept in the task so each run continues after the previous page; only a successful,
            // enabled result replaces it.
            private String pageToken = "";

            @Override
            public boolean poll(Object userData) {
                Logger.info("LiveChatPresenter", "start request chat message");

                PollResult result = LiveChatPresenter.this.poll(liveChatId, pageToken);
                // A failed request leaves the token and delay unchanged and dispatches nothing.
                if (result == null || pendingMessages == null) {
                    return false;
                }
                // A chat that the owner turned off or ended is reported as disabled.
                LiveChatPresenter.this.ownerDisabledChat = result.disabled;
                // notifyChatUpdated sees the flag and calls onChatDisabled; the token and delay
                // stay as they were.
                if(ownerDisabledChat) {
                    notifyChatUpdated();
                    return false;
                }

                // The server's suggested delay wins only when longer: with a 5000 ms floor, 8000
                // gives 8000 and 0 gives 5000.
                setDelayMillis(Math.max(checkIntervalMillis, result.pollIntervalMs));
                pageToken = result.nextToken;
                List<ChatMessage> newMessages = result.messages;
                // Strips echoes of pending messages out of newMessages in place, so they are
                // neither appended nor reported as new; the pending copy already shown stays in
                // chatMessages.
                synchronized (pendingMessages) {
                    removeMatched(newMessages, pendingMessages);
                }
                if (chatMessages == null) {
                    return false;
                }
                // Append and trim happen in one lock, so the listener never sees more than 1500
                // entries.
                synchronized (chatMessages) {
                    chatMessages.addAll(newMessages);
                    trimToLimit(chatMessages);
                }
                // Reports only the non-echo messages as new; the listener also gets the whole
                // list.
                dispatchChat(newMessages);
                return false;
            }
        };
    }

    public void setLiveChatId(String liveChatId) {
        Logger.info("LiveChatPresenter", "the live chat id = " + liveChatId);
        this.liveChatId = liveChatId;
    }

    /**
     * Callbacks come on the main thread, except onMessageSent, which resendMessage calls on its
     * background thread.
     */
    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the server delete on a new thread; any exception is reported and becomes a failure,
     * delivered on the main thread by notifyResult.
     */
    private void deleteLiveChatMessage(final String id) {
        new Thread() {
            @Override
            public void run() {
                boolean success;
                try {
                    YouTubeApi.deleteChatMessage(id);
                    success = true;
                } catch (Exception e) {
                    success = false;
                    ReportUtils.reportError(e);
                }
                notifyResult(success);
            }
        }.start();
    }

    /**
     * Example: pending [A:'hi'] and new [A:'hi', B:'yo'] leave new as [B:'yo'] and pending empty.
     */
    private void removeMatched(List<ChatMessage> chatMessages, List<ChatMessage> pendingMessages) {
        LinkedList<ChatMessage> matchedMessages = new LinkedList<>();
        LinkedList<ChatMessage> matchedPendings = new LinkedList<>();
        // The break pairs each new message with at most one pending entry, the first one in
        // pending order.
        for (ChatMessage m1 : chatMessages) {
            for (ChatMessage m2 : pendingMessages) {
                if (m1.matches(m2)) {
                    matchedMessages.add(m1);
                    matchedPendings.add(m2);
                    break;
                }
            }
        }
        // Removal waits until both loops finish, so neither list is changed while it is being
        // iterated.
        chatMessages.removeAll(matchedMessages);
        pendingMessages.removeAll(matchedPendings);
    }

    /**
     * Drops the oldest entries from the head until 1500 remain: 1503 entries give exceedCount 3
     * and three removals; at or below the limit the count is zero or negative and nothing is
     * removed.
     */
    private void trimToLimit(List<ChatMessage> list) {
        int exceedCount = list.size() - 1500;
        for (int i = 0; i < exceedCount; i++) {
            list.remove(0);
        }
    }

    /**
     * One page of the chat after pageToken. A chat that the API refuses (403, turned off by its
     * owner, or ended) gives a disabled result; any other failure gives null.
     */
    private PollResult poll(String chatId, String pageToken) {
        try {
            StreamListResponse response = YouTubeApi.listLiveChatMessages(chatId, pageToken);
            PollResult result = new PollResult(false);
            result.nextToken = response.nextPageToken;
            // The suggested delay comes in totalResults, as the live tools' chat poller reads it.
            result.pollIntervalMs = response.totalResults;
            result.messages = new ArrayList<>();
            for (int i = 0; response.items != null && i < response.items.size(); i++) {
                LiveStream item = response.items.get(i);
                // Items lacking cdn or contentDetails are skipped, since the message fields are
                // read from them.
                if (item == null || item.cdn == null || item.contentDetails == null) {
                    continue;
                }
                // Author id and name come from contentDetails.channelId and description, and text
                // from cdn.resolution; matches() compares exactly these author id and text values
                // against pending copies.
                result.messages.add(new ChatMessage(item.id, item.contentDetails.channelId,
                        item.contentDetails.description, item.cdn.resolution, ChatMessage.MessageType.NORMAL));
            }
            return result;
        } catch (Exception e) {
            // Only a 403 in a YouTubeJsonResponseException counts as disabled; every other
            // exception is reported and returns null.
            if (e instanceof YouTubeJsonResponseException
                    && ((YouTubeJsonResponseException) e).getErrorDetails().getCode() == 403) {
                return new PollResult(true);
            }
            ReportUtils.reportError(e);
            return null;
        }
    }

    /**
     * Throws IllegalStateException without a chat id; the poller is created on demand, so start()
     * after release() builds a new one.
     */
    public void start() {
        if (TextUtils.isEmpty(liveChatId)) {
            throw new IllegalStateException("Please call setLiveChatId(String id) before start()");
        }
        if (chatPoller == null) {
            chatPoller = new MessagePoller();
        }

        if (!pollingStarted) {
            chatPoller.scheduleOn(pollCallback, false, false);
        }
    }

    /**
     * Sends an empty new-message list, so the listener redraws the current list, or gets
     * onChatDisabled, without any new items.
     */
    private void notifyChatUpdated() {
        dispatchChat(Lists.<ChatMessage>newArrayList());
    }

    /**
     * Runs on the main thread and reads ownerDisabledChat at the moment it runs, not when it was
     * posted.
     */
    private void dispatchChat(final List<ChatMessage> newMessages) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Logger.info("LiveChatPresenter", "mIsOwnerDisableChat: " + ownerDisabledChat);
                if (ownerDisabledChat) {
                    if (listener != null) {
                        listener.onChatDisabled();
                    }
                } else {
                    // The listener is called inside the lock, so its reads during the callback
                    // cannot overlap a poll or send that changes the list.
                    synchronized (chatMessages) {
                        if (listener != null) {
                            listener.onChatUpdated(chatMessages, newMessages);
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels the scheduled task but keeps the poller, the lists and the task's page token, so a
     * later start() continues from the same page.
     */
    public void stop() {
        if (chatPoller != null) {
            chatPoller.cancelOn(pollCallback, false);
            pollingStarted = false;
        }
    }

    /**
     * Clears the listener first, so main-thread runnables already queued find it null and do
     * nothing; the lists are kept.
     */
    public void release() {
        listener = null;
        if (chatPoller != null) {
            chatPoller.release();
            chatPoller = null;
        }
    }

    /**
     * Looks up the signed-in channel first; when that lookup fails, only a toast is shown and
     * nothing is added to the lists.
     */
    private void postComment(final String commentText, final String trackId) {

        YoutubeChannelFetcher.fetchChannelId(new YoutubeChannelFetcher.ChannelIdCallback() {
            @Override
            public void onChannelIdResult(YoutubeChannelFetcher.ChannelIdResult result) {
                postCommentWithChannel(result, commentText, trackId);
            }

            @Override
            public void onAuthFailed() {
                ToastUtil.showLongToastRes(R.string.durec_fail_to_send_comment);
            }

            @Override
            public void onError(Exception e) {
                ToastUtil.showLongToastRes(R.string.durec_fail_to_send_comment);
            }
        });
    }

    /**
     * Shows the comment at once as the signed-in channel's, then sends it; the poll's echo of it
     * is paired with the pending copy by author and text, so it shows once.
     */
    private void postCommentWithChannel(YoutubeChannelFetcher.ChannelIdResult channel,
                                        String commentText, String trackId){
        // No id yet: ChatAdapter leaves the row unclickable and deleteMessage treats it as pending
        // until the insert sets one.
        ChatMessage message = new ChatMessage(null, channel.getChannelId(), channel.getChannelTitle(),
                commentText, ChatMessage.MessageType.CLIENT_SEND);
        synchronized (pendingMessages) {
            pendingMessages.add(message);
        }
        synchronized (chatMessages) {
            chatMessages.add(message);
            trimToLimit(chatMessages);
        }
        notifyChatUpdated();
        resendMessage(message, trackId);
    }

    public void sendComment(Context context, final String comment, final String trackID) {
        // Only the isLoggedIn() branch posts directly. The other branch posts only after the
        // login callback reports onStart.
        if (YouTubeLoginManager.getInstance(context).isLoggedIn()) {
            postComment(comment, trackID);
        } else {
            YouTubeLoginManager.getInstance(context).login(new StateListener() {
                @Override
                public void onStart() {
                    postComment(comment, trackID);
                }

                @Override
                public void onProgress(int stringResId) {
                    Logger.info("LiveChatPresenter", "onLoginFail");
                    LiveEvents.trackCommentSendFailReason(trackID, "Not login");
                    ToastUtil.showLongToastRes(R.string.durec_fail_to_send_comment);
                }
            });
        }
    }

    /**
     * A null reply or any exception counts as a failed send and goes through onSendFailed.
     */
    private void resendMessage(final ChatMessage message, final String trackId) {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    LiveStream msg = YouTubeApi.insertChatMessage(liveChatId,
                            message.text);
                    if (msg == null) {
                        onSendFailed(message, trackId);
                    } else {
                        if (listener != null) {
                            listener.onMessageSent(trackId);
                        }
                        // Sets the id on the sent object, then scans newest to oldest and copies
                        // it to the first entry with the same author and text; with an id the row
                        // becomes clickable and can be deleted on the server.
                        message.id = msg.id;
                        synchronized (chatMessages) {
                            for (int i = chatMessages.size() - 1; i >= 0; i--) {
                                ChatMessage m = chatMessages.get(i);
                                if (m.matches(message)) {
                                    m.id = message.id;
                                    break;
                                }
                            }
                        }
                        notifyChatUpdated();
                    }
                } catch (Exception e) {
                    onSendFailed(message, trackId);
                    ReportUtils.reportError(e);
                }
            }
        });
    }

    /**
     * Takes the message out of both lists and redraws, then reports onMessageSendFailed on the
     * main thread.
     */
    private void onSendFailed(ChatMessage message, final String trackId) {
        synchronized (chatMessages) {
            chatMessages.remove(message);
        }
        synchronized (pendingMessages) {
            pendingMessages.remove(message);
        }
        notifyChatUpdated();
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMessageSendFailed(trackId);
                }
            }
        });
    }

    /**
     * Finds the entry by id or by author and text; no hit reports onDeleteFailed.
     */
    public void deleteMessage(ChatMessage message) {
        ChatMessage found = findMessage(message);
        if (found == null) {
            // failed
            notifyResult(false);
            return;
        }
        // The row is removed and redrawn before any server call, so it disappears at once.
        synchronized (chatMessages) {
            chatMessages.remove(found);
        }
        notifyChatUpdated();
        // Without an id there is no server copy to delete, so success is reported right away.
        if (TextUtils.isEmpty(found.id)) {
            // still pending
            synchronized (failedMessages) {
                failedMessages.add(found);
            }
            notifyResult(true);
            return;
        }
        deleteLiveChatMessage(found.id);
    }

    /**
     * Delete success is reported through onMessageDeleted and failure through onDeleteFailed.
     */
    private void notifyResult(final boolean result) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    if (listener != null) {
                        listener.onMessageDeleted();
                    }
                } else {
                    if (listener != null) {
                        listener.onDeleteFailed();
                    }
                }
            }
        });
    }

    /**
     * Searches oldest first and returns the first entry equal by id or matching by author and
     * text.
     */
    private ChatMessage findMessage(ChatMessage message) {
        synchronized (chatMessages) {
            for (ChatMessage another : chatMessages) {
                if (another.equals(message) || another.matches(message)) {
                    return another;
                }
            }
        }
        return null;
    }
}
