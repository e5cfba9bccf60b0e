/*
 * Fetches pages of a YouTube live chat and forwards new messages and a running message count to a
 * PollCallback on the main thread, and also sends chat messages. Each poll fetches one page with
 * the stored page token, adopts the server's polling value when it is longer than the configured
 * interval, and keeps the page in pendingMessages. onPollFinished then filters that batch, records
 * it in displayedMessages and dispatches it. Objects accepted by onResult go into pendingMessages
 * and sentMessages, so their echo is dropped from the next fetched page. Fetch errors are reported
 * and the same page is fetched again on the next poll.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.chat;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ResultCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.LiveChatException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.broadcast.LiveStream;
import com.valravan.videorecording.screenrecorder.broadcast.StreamListResponse;

import java.util.ArrayList;
import java.util.List;

public class YouTubeChatPoller extends LivePoller {
    private static final String TAG = "ytblvchtmngr";
    /**
     * Total number of messages dispatched in this session; reset by dispose.
     */
    private int messageCount = 0;
    private int previousCount = 0;
    /**
     * Token for the next chat page; null fetches from the start, and a failed fetch keeps the
     * current value.
     */
    private String nextPageToken;
    /**
     * Copy of the last dispatched batch, used by onResult to ignore an object whose id was already
     * shown.
     */
    private List<LiveStream> displayedMessages = new ArrayList<>();
    /**
     * Messages accepted by onResult; they are kept only until the next removeDuplicateMessages
     * call.
     */
    private List<LiveStream> sentMessages = new ArrayList<>();
    /**
     * Shared batch, filled by poll or onResult and consumed by onPollFinished; may be null.
     */
    private List<LiveStream> pendingMessages;
    /**
     * Configured minimum interval in milliseconds; the settings value is in seconds, so 5 becomes
     * 5000.
     */
    private long pollIntervalMs;
    private BroadcastSettings chatSession;

    public YouTubeChatPoller(BroadcastSettings chatSession) {
        this.chatSession = chatSession;
        pollIntervalMs = LiveSettings.getInstance().getLiveCheckInterval();
        Logger.info(TAG, "YouTube chat poll interval:" + pollIntervalMs + "s.");
        pollIntervalMs = pollIntervalMs * 1000;
        // interval is inherited from LivePoller; poll replaces it with the larger of the server
        // value and pollIntervalMs after each successful fetch.
        interval = pollIntervalMs;
    }

    @Override
    protected void poll() {
        Logger.info(TAG, "POLL CHAT......");
        // Without the auto-enter setting or a chat id nothing is fetched, and pendingMessages and
        // the token stay as they were.
        if (!LiveSettings.getInstance().isAutoEnterInLiveEnabled()) {
            //not authorize offline access.
            Logger.info(TAG, "user refuse auth offline access.");
            return;
        }

        if (chatSession.getPrivacy() == null) {
            Logger.info(TAG, "Failed to poll chat,chat id is null.");
            return;
        }

        // The getPrivacy value is used as the chat id for the request.
        PollResult result = fetchChatPage(chatSession.getPrivacy(), nextPageToken);
        if (result == null) {
            result = new PollResult();
            result.nextPageToken = nextPageToken;
            // A failed fetch leaves the interval and token untouched: the current token is carried
            // over, so the next poll retries the same page.
            pendingMessages = null;
        } else {
            // Takes the larger of the server value and the configured minimum. For example, a
            // server value of 2000 ms with a 5000 ms minimum polls every 5000 ms, while 8000 ms
            // from the server wins.
            interval = Math.max(result.pollingMillis, pollIntervalMs);
            pendingMessages = result.items;
        }

        //remove messages that were already sent locally
        removeDuplicateMessages(pendingMessages);
        // Taking the token from the result is safe after a failed page, which carries the old
        // token, so paging is retried instead of reset.
        nextPageToken = result.nextPageToken;
    }

    @Override
    protected void onPollFinished() {
        Logger.info(TAG, "notifyResult ....");
        // Filtering happens here, so displayedMessages holds only valid items; an empty or null
        // batch still clears displayedMessages before the early return.
        removeInvalidMessages(pendingMessages);
        setDisplayedMessages(pendingMessages);
        if (pendingMessages == null || pendingMessages.isEmpty()) {
            return;
        }
        dispatchMessages(pendingMessages);

        // The new total is the old count plus this batch. Because the batch is non-empty at this
        // point, the total always grows: 10 plus 3 new messages notifies 13.
        previousCount = messageCount;
        previousCount += pendingMessages.size();
        if (messageCount != previousCount) {
            notifyMessageCount(messageCount = previousCount);
        }
    }

    private void setDisplayedMessages(List<LiveStream> messages) {
        displayedMessages.clear();
        if (messages != null) {
            displayedMessages.addAll(messages);
        }
    }

    /**
     * Drops nulls and any message missing contentDetails, cdn, a cdn resolution or a
     * contentDetails description, editing the list in place; callers ignore the returned list.
     */
    private List<LiveStream> removeInvalidMessages(List<LiveStream> messages) {
        List<LiveStream> removedItems = null;
        if (messages != null) {
            for (LiveStream message : messages) {
                if (message == null) {
                    if (removedItems == null) {
                        removedItems = new ArrayList<>();
                    }
                    removedItems.add(message);
                    continue;
                }

                if (message.contentDetails == null || message.cdn == null
                    || TextUtils.isEmpty(message.cdn.resolution)
                    || TextUtils.isEmpty(message.contentDetails.description)) {
                    if (removedItems == null) {
                        removedItems = new ArrayList<>();
                    }
                    removedItems.add(message);
                    continue;
                }
            }
        }
        if (removedItems != null) {
            // removeAll removes every equal element, so one null in removedItems removes all null
            // entries.
            messages.removeAll(removedItems);
        }
        return messages;
    }

    /**
     * Runs on every poll, even a failed one, and always empties sentMessages at the end, so each
     * sent id filters only one fetched page.
     */
    private void removeDuplicateMessages(List<LiveStream> messages) {
        List<LiveStream> removedItems = null;
        if (messages != null) {
            for (LiveStream message : messages) {
                // Compares each fetched message with each sent one by id, so the work grows with
                // the number fetched times the number sent.
                for (LiveStream sentMsg : sentMessages) {
                    if (message == null || sentMsg == null) {
                        continue;
                    }

                    if (TextUtils.equals(message.id, sentMsg.id)) {
                        if (removedItems == null) {
                            removedItems = new ArrayList<>();
                        }
                        removedItems.add(message);
                    }
                }
            }
        }
        if (removedItems != null) {
            messages.removeAll(removedItems);
        }

        sentMessages.clear();
    }

    /**
     * Conversion runs on the calling thread and delivery on the main thread; target is checked
     * only when the runnable runs.
     */
    private void dispatchMessages(List<LiveStream> messages) {
        final List<ChatItem> chatItems = new ArrayList<>();
        if (messages != null) {
            for (LiveStream msg : messages) {
                ChatItem chatItem = toChatMessage(msg);
                chatItems.add(chatItem);
            }
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    ((PollCallback) target).onMessages(chatItems);
                }
            }
        });
    }

    /**
     * Maps contentDetails.description to name, contentDetails.title to avatarUrl and
     * cdn.resolution to message, with index fixed at 1; null parts leave those fields unset.
     */
    private ChatItem toChatMessage(LiveStream msg) {
        ChatItem chatItem = new ChatItem();
        chatItem.index = 1;
        if (msg != null) {
            if (msg.contentDetails != null) {
                chatItem.name = msg.contentDetails.description;
                chatItem.avatarUrl = msg.contentDetails.title;
            }
            if (msg.cdn != null) {
                chatItem.message = msg.cdn.resolution;
            }
        }
        return chatItem;
    }

    private void notifyMessageCount(final int count) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The second argument is always 1.
                if (target != null) {
                    ((PollCallback) target).onCommentCount(count, 1);
                }
            }
        });
    }


    /**
     * total comes from pageInfo.resultsPerPage (0 without pageInfo) and pollingMillis from
     * totalResults. items is the response's own list, so later filtering edits it directly.
     */
    private PollResult parseChatResponse(StreamListResponse response) {
        PollResult result = new PollResult();
        if (response != null) {
            if (response.pageInfo != null) {
                result.total = response.pageInfo.resultsPerPage;
            } else {
                result.total = 0;
            }
            result.nextPageToken = response.nextPageToken;
            result.pollingMillis = response.totalResults;
            Logger.info(TAG, "Total:" + result.total + ", pollingMills:" + result.pollingMillis
                + "nextPgToken:" + result.nextPageToken);
            result.items = response.items;
            if (result.items != null) {
                for (int i = 0; i < result.items.size(); i++) {
                    LiveStream msg = result.items.get(i);
                    if (msg == null) {
                        continue;
                    }
                    LiveStream.LiveStreamCdn snippet = msg.cdn;
                    Logger.info(TAG, YouTubeApi.buildSuperChatText(snippet.resolution,
                        msg.contentDetails, snippet.frameRate));
                }
            }
        }
        return result;
    }

    /**
     * Any exception is reported and turned into null, which poll treats as a failed page.
     */
    private PollResult fetchChatPage(String chatId, String pageToken) {
        try {
            return parseChatResponse(YouTubeApi.listLiveChatMessages(chatId, pageToken));
        } catch (Exception e) {
            reportError(e);
        }
        return null;
    }

    class PollResult {
        List<LiveStream> items;
        String nextPageToken;
        long pollingMillis;
        int total;
    }

    @Override
    public void start(PollCallback target) {
        super.start(target);
    }

    @Override
    public void stop() {
        super.stop();

    }

    @Override
    public void dispose() {
        super.dispose();
        // Counters and token are reset, so a later session starts from the first page with a fresh
        // count.
        messageCount = 0;
        previousCount = 0;
        nextPageToken = null;
    }


    private void reportError(Exception e) {
        // Only YouTube JSON errors fill in code, message and reason; other exceptions report code
        // -1 and a null reason. With code 403 and message Forbidden the description becomes
        // 403_Forbidden.
        int code = -1;
        String message = null;
        String reason = null;
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper error = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
            code = error.getCode();
            message = error.getMessage();
            reason = error.getReason();
        }
        String descStr = String.valueOf(code);
        if (message != null && message.trim().length() > 0) {
            descStr = descStr + "_" + message;
        }
        LiveChatException exception = new LiveChatException(reason, e);
        LiveEventReporter.reportException("YouTube", descStr, exception);
    }

    public int getMessageCount() {
        return messageCount;
    }

    @Override
    public String getSourceUrl() {
        // Returns the message count passed through FormatUtils.formatOneDecimal.
        return FormatUtils.formatOneDecimal(messageCount);
    }

    @Override
    protected boolean onResult(Object object) {
        // Accepts a LiveStream unless its id is already in displayedMessages. The accepted item
        // replaces pendingMessages with a one-item batch and is remembered in sentMessages.
        if (object instanceof LiveStream) {
            LiveStream temp = (LiveStream) object;
            //check duplicate
            for (LiveStream msg : displayedMessages) {
                if (msg != null && TextUtils.equals(msg.id, temp.id)) {
                    return false;
                }
            }
            pendingMessages = new ArrayList<>(1);
            pendingMessages.add(temp);
            sentMessages.add(temp);
            return true;
        }
        return false;
    }

    public void sendMessage(final String message, final ResultCallback callback) {
        YouTubeLoginManager loginManager =
            YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext());
        // Sends straight away when isLoggedIn is true and otherwise goes through login first,
        // sending only when login reports onStart.
        if (loginManager.isLoggedIn()) {
            sendMessageAsync(message, callback);
        } else {
            loginManager.login(new StateListener() {
                @Override
                public void onStart() {
                    sendMessageAsync(message, callback);
                }

                @Override
                public void onProgress(int state) {
                    Logger.info(TAG, "send failed, not login.");
                    // notify error
                    if (callback != null) {
                        // Code 16 marks a send that failed because login did not start.
                        callback.onError(16, null);
                    }
                }
            });
        }
    }

    //send message async
    private void sendMessageAsync(final String input, final ResultCallback callback) {
        // Network work runs in the background, and each failure path reports its own code: 17 for
        // no chat id, 18 for a null response and 19 for an exception.
        ThreadUtils.runInBackground(() -> {
            try {
                if (chatSession == null || TextUtils.isEmpty(chatSession.getPrivacy())) { // check chat id
                    notifySendFailed(17, null, callback);
                    return;
                }

                LiveStream response = YouTubeApi.insertChatMessage(chatSession.getPrivacy(), input);
                if (response == null) {
                    notifySendFailed(18, null, callback);
                } else {
                    // The sent message gets the channel title as its contentDetails description,
                    // so with a non-empty title it passes removeInvalidMessages and is shown under
                    // the channel's name.
                    response.contentDetails = new LiveStream.LiveStreamSettings();
                    response.contentDetails.description = LiveSettings.getInstance().getChannelTitle();
                    postResult(response); // treat the sent message as a received one
                    Logger.info(TAG, "send success...");
                    Logger.info(TAG, String.format("chat = %s,  %s , %s", response.id, response.contentDetails.description, response.cdn.resolution));
                    ChatItem chatItem = toChatMessage(response);
                    dispatchSentMessage(chatItem, callback);
                }
            } catch (Exception e) {
                Logger.info(TAG, "send exception...");
                notifySendFailed(19, e, callback);
                ReportUtils.reportError(e);
            }
        });
    }

    private void dispatchSentMessage(ChatItem chatItem, ResultCallback callback) {
        // Success is delivered on the main thread, matching notifySendFailed.
        ThreadUtils.runOnMainThread(() -> {
            if (callback != null) {
                callback.onResult(chatItem);
            }
        });
    }

    //notify error
    public void notifySendFailed(final int code, final Exception e, final ResultCallback callback) {
        // Errors are delivered on the main thread and logged only when a callback is present.
        ThreadUtils.runOnMainThread(() -> {
            if (callback != null) {
                callback.onError(code, e);
                Logger.info(TAG, "send faild, code = " + code);
            }
        });
    }
}
