package com.valravan.videorecording.screen.recorder.main.live.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.live.rtmp.client.connection.RtmpConnection;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchTokenUtils;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.controller.FacebookLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui.YoutubeLiveFragment;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.TwitchService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LiveManagerTest {
    private StubServer server;

    @After
    public void tearDown() {
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        if (server != null) {
            System.clearProperty(BackendHost.PROPERTY);
            server.stop();
        }
    }

    /**
     * Choosing a platform builds its parts around one request object; choosing it again keeps
     * them, another platform replaces them, and release drops them all.
     */
    @Test
    public void choosingAPlatformBuildsItsPartsUntilReleased() {
        FacebookLiveSession session = LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK);
        assertTrue(LiveManager.isSelected(LiveManager.Platform.FACEBOOK));
        assertTrue(LiveManager.getPlatformService() instanceof FacebookLiveStreamer);
        assertTrue(LiveManager.getUiController() instanceof FacebookLiveController);
        assertSame(session, LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK));
        assertTrue(!LiveManager.isLiving());

        assertTrue(LiveManager.selectPlatform(LiveManager.Platform.YOUTUBE) instanceof BroadcastSettings);
        assertTrue(LiveManager.getUiController() instanceof YoutubeLiveFragment);

        LiveManager.release(RuntimeEnvironment.getApplication());
        assertTrue(LiveManager.isSelected(LiveManager.Platform.UNSELECTED));
        assertNull(LiveManager.getUiController());
        assertNull(LiveManager.getPlatformApi());
        assertNull(LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED));
    }

    /**
     * Going live (here on Twitch, from its create screen): once the capture is allowed the screen
     * and microphone are encoded and published to the RTMP connection, the live is kept on air,
     * and the notification switches to the live one; stopping ends it and brings the recording
     * notification back.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void goesOnAirPublishingTheScreenAndEnds() throws Exception {
        server = new StubServer();
        new TwitchService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        Application app = RuntimeEnvironment.getApplication();
        LiveTestSupport.prepareDevice();
        GlobalNotificationManager.getInstance(app).start();
        TwitchTokenUtils.saveAccessToken(TwitchService.TEST_TOKEN);
        TwitchCreateLiveActivity screen = Robolectric.buildActivity(TwitchCreateLiveActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.live_stream_name)).setText("Speedrun");
        screen.findViewById(R.id.live_start_button).performClick();
        BaseLiveSession live = LiveManager.getPlatformService();
        LiveTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LiveTestSupport.allowCapture();

        LiveTestSupport.waitFor(live::isLiveOrPaused);
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        LiveTestSupport.waitFor(() -> rtmp.getVideoFrameCount() > 10 && rtmp.getAudioFrameCount() > 10);
        assertTrue(live.isLiveOrPaused() && LiveStatus.living);
        assertEquals("com.screenshot.REC.screen.recorder.free.durecorder.LiveNotification", shownChannel(app));

        live.stopLive();
        LiveTestSupport.waitFor(() -> LiveManager.getPlatformService() == null);
        assertFalse(LiveStatus.living);
        assertFalse(rtmp.isConnected());
        assertFalse("com.screenshot.REC.screen.recorder.free.durecorder.LiveNotification".equals(shownChannel(app)));
    }

    private static String shownChannel(Application app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            last = n;
        }
        return last == null ? null : last.getChannelId();
    }
}
