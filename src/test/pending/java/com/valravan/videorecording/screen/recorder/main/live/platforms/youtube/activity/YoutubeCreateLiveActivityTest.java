package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller.YouTubeLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Creating a YouTube live from its create screen: the typed title and the chosen privacy go to the
 * account's broadcast, the stream bound to it is published through the RTMP stand-in, and ending
 * the live completes the broadcast; the latency and resolution rule of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeCreateLiveActivityTest {
    private StubServer server;
    private YouTubeLiveService youtube;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        new BackendService(server);
        youtube = new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        boolean[] signedIn = new boolean[1];
        YouTubeLoginManager.getInstance(app).login(new StateListener() {
            @Override
            public void onStart() {
                signedIn[0] = true;
            }

            @Override
            public void onProgress(int state) {
                throw new AssertionError("sign-in failed: " + state);
            }
        });
        waitFor(() -> signedIn[0]);
    }

    @After
    public void stopServices() {
        LiveManager.release(RuntimeEnvironment.getApplication());
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void createsTheBroadcastGoesLiveAndEnds() throws Exception {
        LiveSettings.getInstance().setPrivacyStatus("unlisted");
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("My first live");
        activity.findViewById(R.id.live_start_button).performClick();

        YouTubeLiveController live = LiveManager.getPlatformService();
        BroadcastSettings settings = LiveManager.getPlatformApi();
        waitFor(live::isLiveOrPaused);
        JSONObject broadcast = youtube.getBroadcast();
        assertEquals("My first live", broadcast.getJSONObject("snippet").getString("title"));
        assertEquals("unlisted", broadcast.getJSONObject("status").getString("privacyStatus"));
        assertEquals("rtmp://a.rtmp.youtube.com/live2/test-stream-key", settings.getRtmpUrl());

        live.stopLive();
        // Ending completes the broadcast; the account then has a fresh one for the next live.
        waitFor(() -> !"broadcast-1".equals(youtube.getBroadcast().optString("id")));
        assertTrue(live.isStopped());
    }

    @Test
    public void ultraLowLatencyAndHighResolutionRefuseEachOther() {
        LatencyPresenter presenter = new LatencyPresenter(RuntimeEnvironment.getApplication());
        int ultraLow = LatencyPresenter.LatencyType.ULTRA_LOW.ordinal();
        LiveSettings.getInstance().setLiveRegion("1440p");
        assertTrue(!presenter.isLatencyOptionEnabled(ultraLow));
        LiveSettings.getInstance().setLiveRegion("720p");
        assertTrue(presenter.isLatencyOptionEnabled(ultraLow));
        presenter.saveLatencyAt(ultraLow);
        assertEquals("ultraLow", LiveSettings.getInstance().getLiveQuality());
    }
}
