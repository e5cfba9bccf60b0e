/*
 * Polls Facebook for comments on the session's live video at an interval read from FacebookPrefs,
 * paging forward with a cursor. poll fetches one page into chatMessages and moves nextCursor
 * forward. onPollFinished then drops entries with no name or text, passes the rest to the target
 * on the UI thread, and adds their count to a running total that is also posted. chatMessages is
 * shared by the two, so onPollFinished works on whatever the latest poll stored. dispose resets
 * the total and the cursor so a later session counts from zero.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.chat;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.LivePoller;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi.ChatResult;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookChatPoller extends LivePoller {

	private FacebookLiveSession liveConfig;
	private static final String TAG = "blpr";
	protected int chatTotal = 0;
	protected int pendingTotal = 0;
	private List<ChatItem> chatMessages;

	private String nextCursor;

	public FacebookChatPoller(FacebookLiveSession config) {
		liveConfig = config;
		long pollIntervalSeconds = FacebookPrefs.getInstance().getLiveCheckInterval();
		Logger.info(TAG, "Facebook chat poll interval:"+pollIntervalSeconds+"s.");
		// The pref is in seconds and interval is in milliseconds, so for example 5 becomes 5000.
		interval = pollIntervalSeconds * 1000;
	}


	@Override
	protected void poll() {
		Logger.info(TAG, "POLL CHAT......");
		ChatResult chatResult = findChatRecord(nextCursor);
		// A null result clears the messages, so the following onPollFinished posts nothing.
		if (chatResult == null) {
			chatResult = new ChatResult();
			chatMessages = null;
		} else {
			chatMessages = chatResult.messages;
		}
		// An empty cursor keeps the previous one, so the next poll asks from the same position
		// instead of starting over.
		if(!TextUtils.isEmpty(chatResult.cursor)){
			nextCursor = chatResult.cursor;
		}

	}

	@Override
	protected void onPollFinished() {
		// Filtering changes chatMessages in place, so a page that held only invalid entries also
		// stops here.
		removeInvalidMessages(chatMessages);
		if (chatMessages == null || chatMessages.isEmpty())
			return;

		notifyMessages(chatMessages);
		// Example: a total of 10 and 3 valid messages gives 13, which differs from 10, so the
		// total becomes 13 and is posted. The list is non-empty here, so the total always changes.
		pendingTotal = chatTotal;
		pendingTotal += chatMessages.size();

		if (chatTotal != pendingTotal) {
			chatTotal = pendingTotal;
			Logger.info(TAG, "mChatTotal = " + chatTotal);
			notifyTotal(chatTotal);
		}
	}

	private ChatResult findChatRecord(String cursor) {
		return FacebookApi.fetchChatMessages(liveConfig.getLiveVideoId(),cursor);
	}

	private List<ChatItem> removeInvalidMessages(List<ChatItem> messages) {
		List<ChatItem> invalidItems = null;
		if (messages != null) {
			for (ChatItem item : messages) {
				// Null entries and entries with an empty name or message are collected first and
				// removed in one pass after the loop, so the list is not changed while it is being
				// iterated.
				if (item == null || TextUtils.isEmpty(item.name)
						|| TextUtils.isEmpty(item.message)) {
					if(invalidItems==null)
						invalidItems = new ArrayList<>();
					invalidItems.add(item);
				}
			}
		}
		
		if(invalidItems!=null)
			messages.removeAll(invalidItems);
		
		return messages;
	}

	private void notifyMessages(final List<ChatItem> messages) {
		ThreadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// target is checked when the runnable runs on the UI thread, because it may have
				// been cleared since the post.
				if (target != null)
					((PollCallback) target).onMessages(messages);
			}
		});
	}

	private void notifyTotal(final int total) {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					((PollCallback) target).onCommentCount(total, 2);
					((PollCallback) target).onCommentTotal(total);
				}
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
		chatTotal = 0;
		pendingTotal = 0;
		nextCursor = null;
	}

	public int getChatTotal() {
		return chatTotal;
	}

	@Override
	public String getSourceUrl() {
		// Returns the comment total, formatted to one decimal by FormatUtils, rather than a url.
		return FormatUtils.formatOneDecimal(chatTotal);
	}

}
