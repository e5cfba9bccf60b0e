/*
 * Tests the routing screen that takes a video id and a live chat id. The screen looks up the
 * live's video and channel on the stub servers, starts LiveDetailActivity with what it found, and
 * finishes. Each test gets a fresh stub server with the backend and YouTube live services, and the
 * app reads the server's address from the backend host property. The tests cover the normal
 * hand-off, a screen destroyed during its look-up, a route without a video, and a video whose
 * details fail and bring up the retry view.
 */
package com.valravan.videorecording.screen.recorder.main.videos.live.detail;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveDetailActivity2Test {

    /**
     * Recreated in startServers for every test and stopped in stopServers.
     */
    private StubServer server;

    @Before
    public void startServers() throws Exception {
        server = new StubServer();
        new BackendService(server);
        new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopServers() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /**
     * A null videoId gives an intent with no extras at all. Otherwise the intent gets both the
     * video id and the fixed chat id chat-1.
     */
    private static Intent route(String videoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetailActivity2.class);
        return videoId == null ? intent : intent.putExtra("videoId", videoId).putExtra("liveChatId", "chat-1");
    }

    /** A routed live's video and channel are looked up, and its detail page opens with them. */
    @Test
    public void opensTheDetailOfALookedUpLive() throws Exception {
        LiveDetailActivity2 activity = Robolectric.buildActivity(LiveDetailActivity2.class, route("broadcast-1"))
                .setup().get();
        // The screen finishes itself once it has started the detail page, so finishing marks the
        // end of the look-up.
        waitFor(activity::isFinishing);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveDetailActivity.class.getName(), opened.getComponent().getClassName());
        LiveVideoInfo info = opened.getBundleExtra("bundle").getParcelable("liveInfo");
        assertEquals("broadcast-1", info.videoId);
        // The thumbnail, channel id and channel name all come from the stub live service's record
        // for broadcast-1.
        assertEquals("https://i.ytimg.example/broadcast-1.jpg", info.videoThumbnails);
        assertEquals("UC-test-channel", info.channelInfo.channelId);
        assertEquals("Test Channel", info.channelInfo.channelName);
        assertFalse(info.channelInfo.subscribeHide);
    }

    /** Leaving while the live is looked up opens no detail page afterwards. */
    @Test
    public void leavingDuringTheLookUpOpensNothing() throws Exception {
        // The first screen goes through pause, stop and destroy right after setup, while its
        // look-up is still running.
        Robolectric.buildActivity(LiveDetailActivity2.class, route("broadcast-1")).setup().pause().stop().destroy();
        // A second look-up of the same live, started after the first, ends after it.
        LiveDetailActivity2 again = Robolectric.buildActivity(LiveDetailActivity2.class, route("broadcast-1"))
                .setup().get();
        waitFor(again::isFinishing);
        // The sleep gives the first screen's look-up time to complete and post its result. Idling
        // then runs whatever was posted to the main looper, so a start from the destroyed screen
        // would be recorded by now.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one started activity is found, the live screen's, and nothing follows it from
        // the destroyed one.
        assertNotNull(shadowOf(again).getNextStartedActivity());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** A route without a video closes; one whose video can't be looked up offers a retry. */
    @Test
    public void closesWithoutAVideoAndOffersRetryWhenItsDetailsFail() throws Exception {
        // With no videoId the screen finishes during setup, before any look-up begins.
        assertTrue(Robolectric.buildActivity(LiveDetailActivity2.class, route(null)).setup().get().isFinishing());

        // v1 is used as a video whose details the stub servers can't supply, so the look-up fails.
        LiveDetailActivity2 activity = Robolectric.buildActivity(LiveDetailActivity2.class, route("v1"))
                .setup().get();
        View retry = activity.findViewById(R.id.live_retry_layout);
        // The retry layout becomes visible only after the failed request, so the test polls for
        // it.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Once retry is shown the loading view is gone, so the two are never visible together
        // here.
        assertEquals(View.GONE, activity.findViewById(R.id.live_loading).getVisibility());
    }
}
