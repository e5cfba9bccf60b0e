/*
 * Runs the video and live detail page under Robolectric against a local stub server that plays the
 * backend and the YouTube comment, live chat and live broadcast APIs. Each test seeds the stub
 * with HTTP calls or overrides one of its routes, then opens the page with a parcelled video
 * through open. It then polls with waitFor until the page's asynchronous loads reach the lists or
 * text views it checks. startServers and stopServers bracket every test, so each test starts with
 * fresh stub data and with the backend host property pointing at that test's server.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.call;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeCommentService;
import com.valravan.videorecording.stubs.server.YouTubeLiveChatService;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveDetailActivityTest {

    /**
     * Base address used in route overrides, joined with a resource path such as /commentThreads.
     */
    private static final String API = "https://www.googleapis.com/youtube/v3";
    private StubServer server;

    @Before
    public void startServers() throws Exception {
        server = new StubServer();
        new BackendService(server);
        new YouTubeCommentService(server);
        new YouTubeLiveChatService(server);
        new YouTubeLiveService(server);
        // Publishes the stub's address under the BackendHost property. stopServers clears it
        // again.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        onWifi();
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Registers a package under the YouTube app's name in Robolectric's package manager, so a
        // check for that app finds it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
    }

    @After
    public void stopServers() {
        // The property is process-wide, so it is cleared before the server stops; otherwise this
        // stub's address would carry into later tests.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /** Opens the detail page of a video, as a tap in a video list opens it. */
    private LiveDetailActivity open(String videoId) {
        return open(videoId, false, null);
    }

    /**
     * Builds the video the page reads from the "liveInfo" parcelable inside the "bundle" extra.
     * living marks it as a live, and liveChatId goes into liveUrl; the chat tests pass the same id
     * they seeded messages under.
     */
    private LiveDetailActivity open(String videoId, boolean living, String liveChatId) {
        LiveVideoInfo video = new LiveVideoInfo();
        video.videoId = videoId;
        video.videoTitle = "Speedrun";
        video.isLiving = living;
        video.liveUrl = liveChatId;
        video.channelInfo = new ChannelInfo();
        video.channelInfo.channelId = "UC-test-channel";
        video.channelInfo.channelName = "Chan";
        Bundle bundle = new Bundle();
        bundle.putParcelable("liveInfo", video);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetailActivity.class)
                .putExtra("bundle", bundle).putExtra("from", -1);
        // setup runs create, start, resume and visible, so any loads begun in those callbacks are
        // already under way when this returns.
        return Robolectric.buildActivity(LiveDetailActivity.class, intent).setup().get();
    }

    /**
     * RecyclerView binds child views only during layout, so tests lay the list out before reading
     * getChildAt. The 4000-pixel height leaves room for every row of these short lists. Returning
     * the list lets the call be chained inside waitFor conditions.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** A video's comments are listed under its player; a look-up cell loads a comment's replies. */
    @Test
    public void listsTheVideosCommentsAndTheirReplies() throws Exception {
        // Seeds one comment thread through the stub. The response holds the stored thread, and its
        // generated id is read back so the reply below can be attached to it.
        JSONObject thread = new JSONObject(call("POST", server.getUrl() + "/www.googleapis.com/youtube/v3/commentThreads?part=snippet",
                "{\"broadcast\":{\"item\":{\"details\":{\"channelId\":\"vid1\",\"lifeCycle\":\"Nice run\"}}}}"));
        String commentId = thread.getJSONObject("broadcast").getJSONObject("item").getString("id");
        call("POST", server.getUrl() + "/www.googleapis.com/youtube/v3/comments?part=snippet",
                "{\"details\":{\"chatId\":\"" + commentId + "\",\"lifeCycle\":\"Thanks\"}}");

        LiveDetailActivity activity = open("vid1");
        TextView title = activity.findViewById(R.id.live_detail_title);
        assertEquals("Speedrun", title.getText().toString());
        RecyclerView list = activity.findViewById(R.id.playback_comment_recycle_view);
        // header, the comment and its look-up cell
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        laidOut(list);
        // Row 0 is the header, so the comment sits at position 1 and its look-up cell at position
        // 2.
        TextView text = list.getChildAt(1).findViewById(R.id.normal_item_comment_text);
        assertEquals("Nice run", text.getText().toString());

        // Clicking the look-up cell loads the replies. The count stays at 3 because the reply's
        // row takes the look-up cell's place, so the wait looks for comment text at position 2
        // rather than for a change in count.
        list.getChildAt(2).findViewById(R.id.look_up_text).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3 && laidOut(list).getChildAt(2)
                .findViewById(R.id.normal_item_comment_text) != null);
        TextView reply = laidOut(list).getChildAt(2).findViewById(R.id.normal_item_comment_text);
        assertEquals("Thanks", reply.getText().toString());
    }

    /** A video whose comments the API refuses (403) shows that it has none, not a retry. */
    @Test
    public void refusedCommentsShowNoComments() throws Exception {
        // Every comment-thread request fails with a 403 whose JSON error body repeats the code and
        // carries a message. The page must treat this as having no comments and keep the retry
        // view gone.
        server.route("GET", API + "/commentThreads", r -> {
            throw new StubServer.HttpError(403, "Forbidden", new JSONObject()
                    .put("error", new JSONObject().put("code", 403).put("message", "commentsDisabled")));
        });

        LiveDetailActivity activity = open("vid2");
        View empty = activity.findViewById(R.id.playback_comment_empty_view);
        View retry = activity.findViewById(R.id.playback_comment_retry_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
    }

    /** Scrolling to the end of a video's comments loads their next page with the page's token. */
    @Test
    public void scrollingToTheEndLoadsTheNextPageOfComments() throws Exception {
        // Each request returns ten threads for the page named by pageToken; a request with no
        // token counts as page 1. Page 1 points to page 2. Putting null into a JSONObject leaves
        // the key out, so page 2 has no next token and the list ends at 20 comments.
        server.route("GET", API + "/commentThreads", r -> {
            String page = r.param("pageToken") == null ? "1" : r.param("pageToken");
            JSONArray items = new JSONArray();
            for (int i = 0; i < 10; i++) {
                items.put(new JSONObject().put("broadcast", new JSONObject().put("item", new JSONObject()
                        .put("id", page + "-" + i).put("details", new JSONObject().put("privacy", "Comment " + page + "-" + i)))));
            }
            return new JSONObject().put("items", items).put("nextPageToken", "1".equals(page) ? "2" : null);
        });

        RecyclerView list = open("vid3").findViewById(R.id.playback_comment_recycle_view);
        // the header and the first page
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        // At 300 pixels high only a few rows fit, so scrolling by 10000 pixels reaches the end and
        // triggers the next-page request. The count then grows from 11 to 21, the header plus two
        // pages of ten.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 300);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        // A second scroll brings the rows just added into view, so the last child is page 2's
        // tenth comment, "Comment 2-9".
        list.scrollBy(0, 10000);
        TextView last = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.normal_item_comment_text);
        assertEquals("Comment 2-9", last.getText().toString());
    }

    /** A live's chat is polled and its messages are shown beside the player. */
    @Test
    public void showsTheLivesChat() throws Exception {
        // Seeds one text message under chat1 before the page opens, so the first poll of that chat
        // finds it.
        call("POST", server.getUrl() + "/www.googleapis.com/youtube/v3/liveChat/messages?part=snippet",
                "{\"cdn\":{\"ingestionType\":\"chat1\",\"format\":\"textMessageEvent\","
                        + "\"ingestionInfo\":{\"ingestionAddress\":\"hi all\"}}}");

        LiveDetailActivity activity = open("live1", true, "chat1");
        RecyclerView chat = activity.findViewById(R.id.durec_live_chat_list);
        // the header and the message
        waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() == 2);
        laidOut(chat);
        TextView message = chat.getChildAt(1).findViewById(R.id.message);
        assertTrue(message.getText().toString().contains("hi all"));
    }

    /**
     * A live that ends while its page is open turns from its chat to its comments and shows its
     * views; its channel's subscribers are shown.
     */
    @Test
    public void anEndedLiveTurnsToItsCommentsAndShowsItsChannelsSubscribers() throws Exception {
        // Moves broadcast-1 to complete on the stub before the page opens. When the page looks the
        // broadcast up, it finds it ended even though the parcel marks it as living.
        call("POST", server.getUrl() + "/www.googleapis.com/youtube/v3/liveBroadcasts/transition"
                + "?id=broadcast-1&broadcastStatus=complete&part=status", null);

        LiveDetailActivity activity = open("broadcast-1", true, "chat-1");
        TextView views = activity.findViewById(R.id.live_detail_number);
        waitFor(() -> "0 views".equals(views.getText().toString()));
        assertEquals("0 views", views.getText().toString());
        // The chat list is no longer in the activity's view hierarchy once the page turns to
        // comments, so the lookup returns null.
        assertEquals(null, activity.findViewById(R.id.durec_live_chat_list));
        TextView subscribers = activity.findViewById(R.id.live_detail_author_subscribe_number);
        waitFor(() -> subscribers.getVisibility() == View.VISIBLE);
        assertEquals("0 subscribers", subscribers.getText().toString());
    }
}
