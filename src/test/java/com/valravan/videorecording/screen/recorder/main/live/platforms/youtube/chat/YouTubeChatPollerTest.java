/*
 * Tests YouTubeChatPoller against a StubServer with the live chat service registered: messages are
 * sent with sendMessage and read either with start or with manual poll cycles. Each test uses its
 * own chat id. Callbacks arrive asynchronously, so results are collected into a list or array and
 * checked after waitFor. The last test routes the message POST to an HTTP 401 error to check the
 * exception's type and reason.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.chat;

import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.signIn;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ResultCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.YoutubeErrorWrapper;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveChatService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The live chat of a YouTube live: a message posted from the live comes back as sent, and a
 * poller of the same chat reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeChatPollerTest {
    /**
     * Started fresh for each test; the retry test briefly points BackendHost.PROPERTY away from it
     * and then back.
     */
    private StubServer server;

    @Before
    public void startServices() throws Exception {
        server = new StubServer();
        new BackendService(server);
        new YouTubeLiveChatService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        onWifi();
        signIn();
    }

    @After
    public void stopServices() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /** The chat a created live names: its id is kept where the create task puts it. */
    private static BroadcastSettings liveWithChat(String liveChatId) {
        // The poller takes the chat id from the BroadcastSettings it is given, so both sender and
        // reader need one built with the same id.
        BroadcastSettings live = new BroadcastSettings();
        live.setPrivacy(liveChatId);
        return live;
    }

    @Test
    public void postsAMessageThatAnotherPollerReads() throws Exception {
        List<ChatItem> sent = new ArrayList<>();
        // onResult records the item sent; its message must come back equal to the text that was
        // posted.
        new YouTubeChatPoller(liveWithChat("chat-1")).sendMessage("hello live", new ResultCallback() {
            @Override
            public void onResult(ChatItem item) {
                sent.add(item);
            }

            @Override
            public void onError(int code, Exception e) {
                throw new AssertionError("send failed: " + code);
            }
        });
        waitFor(() -> !sent.isEmpty());
        assertEquals("hello live", sent.get(0).message);

        List<ChatItem> read = new ArrayList<>();
        // A separate poller with the same chat id shares nothing with the sender except the
        // server, so a message read here was really stored there.
        YouTubeChatPoller viewer = new YouTubeChatPoller(liveWithChat("chat-1"));
        viewer.start(new PollCallback() {
            @Override
            public void onMessages(List<ChatItem> list) {
                read.addAll(list);
            }

            @Override
            public void onCommentTotal(int total) {
            }

            @Override
            public void onCommentCount(int count, int platform) {
            }
        });
        waitFor(() -> !read.isEmpty());
        // The poller is stopped after the first read so polling doesn't keep running past the
        // test.
        viewer.stop();
        assertEquals("hello live", read.get(0).message);
    }

    /** A poll that can't reach YouTube is retried from the same page, so no message counts twice. */
    @Test
    public void aFailedPollDoesNotReadTheChatAgain() throws Exception {
        // A one-element array lets the anonymous callback set the flag.
        boolean[] sent = new boolean[1];
        new YouTubeChatPoller(liveWithChat("chat-2")).sendMessage("hello again", new ResultCallback() {
            @Override
            public void onResult(ChatItem item) {
                sent[0] = true;
            }

            @Override
            public void onError(int code, Exception e) {
                throw new AssertionError("send failed: " + code);
            }
        });
        waitFor(() -> sent[0]);
        YouTubeChatPoller viewer = new YouTubeChatPoller(liveWithChat("chat-2"));
        // poll followed by onPollFinished is one manual poll cycle; after the first cycle the
        // count is 1.
        viewer.poll();
        viewer.onPollFinished();
        assertEquals(1, viewer.getMessageCount());

        // The network drops for one poll: the calls go to a server that is no longer there.
        StubServer gone = new StubServer();
        // The working address is saved so it can be restored after the failing cycle.
        String up = System.getProperty(BackendHost.PROPERTY);
        // A server started and stopped at once leaves an address nothing listens on, so every call
        // in the next cycle fails.
        System.setProperty(BackendHost.PROPERTY, gone.startServer());
        gone.stop();
        viewer.poll();
        viewer.onPollFinished();
        // Once restored, the next cycle must continue from the same page: the count stays 1 rather
        // than 2 from reading the one message again.
        System.setProperty(BackendHost.PROPERTY, up);
        viewer.poll();
        viewer.onPollFinished();
        assertEquals(1, viewer.getMessageCount());
    }

    /** A message that YouTube refuses with 401 fails with YouTube's own error, which the chat input reports. */
    @Test
    public void aRefusedMessageFailsWithYouTubesError() throws Exception {
        // Replaces the message POST handler with one that throws HttpError 401, whose JSON body
        // carries code 401 and one errors entry with reason "required".
        server.route("POST", "https://www.googleapis.com/youtube/v3/liveChat/messages", r -> {
            throw new StubServer.HttpError(401, "Unauthorized", new JSONObject().put("error", new JSONObject()
                    .put("code", 401).put("message", "Login Required")
                    .put("errors", new JSONArray().put(new JSONObject().put("reason", "required")))));
        });
        List<Exception> failed = new ArrayList<>();
        new YouTubeChatPoller(liveWithChat("chat-3")).sendMessage("hello", new ResultCallback() {
            @Override
            public void onResult(ChatItem item) {
                throw new AssertionError("sent");
            }

            @Override
            public void onError(int code, Exception e) {
                failed.add(e);
            }
        });
        waitFor(() -> !failed.isEmpty());
        // The exception's string serves as the failure message, so a wrong type shows what
        // actually came back.
        assertTrue(String.valueOf(failed.get(0)), failed.get(0) instanceof YouTubeJsonResponseException);
        // YoutubeErrorWrapper takes the reason from the error body's errors entry, so "required"
        // here is the value the route above put there.
        assertEquals("required", new YoutubeErrorWrapper((YouTubeJsonResponseException) failed.get(0)).getReason());
    }
}
