/*
 * Reports two lives for channel UC1 to the stub backend, opens the channel's video screen, and
 * checks that the feed lists both with the newest first. It then taps a thumbnail and checks that
 * the live detail screen starts with that live's info. Before each test, a fresh stub server is
 * started with the live feed service on it, and the app's backend host property is pointed at it.
 * After each test, the property is cleared and the server is stopped, so every test starts from an
 * empty feed.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.channel;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.call;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.live.detail.LiveDetailActivity;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.ChannelInfo;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.LiveFeedService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelVideosActivityTest {

    /**
     * Created in startBackend and stopped in stopBackend, so each test has its own server.
     */
    private StubServer server;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer();
        // Only the service's registration on the server is needed, so the instance is not kept.
        new LiveFeedService(server);
        // startServer returns the server's base address, and the app reads it from this property;
        // it must be set before any activity is built.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        onWifi();
    }

    @After
    public void stopBackend() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /**
     * Posts one live for channel UC1 to the stub's start endpoint. videoId and title are put into
     * the JSON unescaped, so they must not hold quotes or backslashes. The chat id posted is
     * "chat-" plus the video id.
     */
    private void startLive(String videoId, String title) throws Exception {
        call("POST", server.getUrl() + "/api.recorder.example/v2/lvportal/start.do?lang=en",
                "{\"locale\":\"en\",\"platform\":0,\"videoId\":\"" + videoId + "\",\"videoTitle\":\""
                        + title + "\",\"videoThumbUrl\":\"\",\"channelId\":\"UC1\",\"channelName\":\"Chan\","
                        + "\"channelAvatarUrl\":\"\",\"subscribeCount\":3,\"subscribeHide\":0,"
                        + "\"liveChatId\":\"chat-" + videoId + "\",\"liveEmbed\":1,\"gameId\":\"2\"}");
    }

    /** The channel's lives that the app reported are listed, newest first, and a tap opens one. */
    @Test
    public void listsTheChannelsLivesAndOpensOne() throws Exception {
        // v2 is reported after v1, so with the newest first "Second live" lands at position 0.
        startLive("v1", "First live");
        startLive("v2", "Second live");
        ChannelInfo channel = new ChannelInfo();
        channel.channelId = "UC1";
        channel.channelName = "Chan";
        // Only the channel's id and name are set, and the video_id extra names v1, yet the feed
        // still lists both lives of the channel.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelVideosActivity.class)
                .putExtra("channel_info", channel).putExtra("video_id", "v1");

        ChannelVideosActivity activity = Robolectric.buildActivity(ChannelVideosActivity.class, intent)
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.channel_feed_recycle_view);
        // The feed loads asynchronously, so the test polls until both items are there.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Robolectric runs no layout pass by itself; without measuring (unspecified) and laying
        // out at 1080x4000, no rows would be bound and getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        TextView title = list.getChildAt(0).findViewById(R.id.live_video_feed_title);
        assertEquals("Second live", title.getText().toString());

        list.getChildAt(0).findViewById(R.id.live_video_feed_thumbnail).performClick();
        // This is the intent the thumbnail tap started, or null if the tap started nothing.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveDetailActivity.class.getName(), opened.getComponent().getClassName());
        LiveVideoInfo info = opened.getBundleExtra("bundle").getParcelable("liveInfo");
        assertEquals("v2", info.videoId);
        // The live's liveUrl carries the chat id that startLive posted as liveChatId.
        assertEquals("chat-v2", info.liveUrl);
    }
}
