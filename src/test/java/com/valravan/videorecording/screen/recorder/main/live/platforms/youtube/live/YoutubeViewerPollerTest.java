/*
 * Checks that the YouTube viewer poller keeps its last count when a poll fails. A stub server
 * stands in for both the app backend and YouTube's live service. The test signs in on Wi-Fi and
 * registers two watchers, then stores the broadcast id in BroadcastSettings' cover field, where
 * the poller is built from. Each poll is followed by onPollFinished before getNotifiedCount is
 * read. Stopping the server makes the second poll fail, yet the notified count must stay at 2.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live;

import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.signIn;
import static org.junit.Assert.assertEquals;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewers of a YouTube live, counted by polling its video: a poll that can't reach YouTube
 * keeps the last count instead of telling of a drop to none.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeViewerPollerTest {
    private StubServer server;

    @After
    public void stopServices() {
        // Cleared before the server stops, so later tests in this JVM don't resolve the backend to
        // this stub's address.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void aFailedPollKeepsTheLastViewerCount() throws Exception {
        server = new StubServer();
        new BackendService(server);
        YouTubeLiveService youtube = new YouTubeLiveService(server);
        // Set before signIn runs, so that call already goes to the stub's address.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        onWifi();
        signIn();
        // Two watch calls put two viewers on the stub, which is the count asserted below.
        youtube.watch();
        youtube.watch();
        // The live's video id, kept where the broadcast controller puts it.
        BroadcastSettings live = new BroadcastSettings();
        live.setCover(youtube.getBroadcast().getString("id"));
        YoutubeViewerPoller poller = new YoutubeViewerPoller(live);
        // The count is checked only after the finish hook has run for this poll.
        poller.poll();
        poller.onPollFinished();
        assertEquals(2, poller.getNotifiedCount());

        // The network drops for one poll.
        server.stop();
        // With the stub stopped this request can't connect, and the assertion that follows
        // requires the earlier 2 rather than 0.
        poller.poll();
        poller.onPollFinished();
        assertEquals(2, poller.getNotifiedCount());
    }
}
