/*
 * Tests LiveManager's platform selection and a full Twitch live under Robolectric. The first test
 * only calls the static selection API. The second starts a stub Twitch service and goes live from
 * the create screen once capture is granted. It then drives the notification buttons, the floating
 * live window and the camera tool while a listener records each state change, and ends the live
 * through the stop confirmation. Teardown releases the manager, the camera and the account, and
 * stops the server only when a test started one.
 */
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
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.live.rtmp.client.connection.RtmpConnection;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.DuReceiver;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchTokenUtils;
import com.valravan.videorecording.screen.recorder.main.common.LiveStatus;
import com.valravan.videorecording.screen.recorder.main.foreground.GlobalNotificationManager;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.BaseLiveFragment;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floatwindow.LiveFloatWindowManager;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.controller.FacebookLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.ui.YoutubeLiveFragment;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveManagerTest {
    /**
     * Only the live test sets this; it stays null otherwise, which tearDown checks before stopping
     * it.
     */
    private StubServer server;

    @After
    public void tearDown() {
        // Released first, so no session or selected platform outlives the test.
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        CameraManager.release();
        // Signed out as the user does: the live kept the channel's name, which the app's
        // preferences hold past this test, and the logout broadcast is delivered now.
        TwitchAccountManager.getInstance().logout(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the live test starts a server and sets the backend host property.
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
        // Selecting returns the platform's request object, here a FacebookLiveSession; the
        // streamer and controller are built around it.
        FacebookLiveSession session = LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK);
        assertTrue(LiveManager.isSelected(LiveManager.Platform.FACEBOOK));
        assertTrue(LiveManager.getPlatformService() instanceof FacebookLiveStreamer);
        assertTrue(LiveManager.getUiController() instanceof FacebookLiveController);
        assertSame(session, LiveManager.selectPlatform(LiveManager.Platform.FACEBOOK));
        // Selecting a platform alone does not go live.
        assertTrue(!LiveManager.isLiving());

        // Switching to YouTube replaces both the request object and the UI controller.
        assertTrue(LiveManager.selectPlatform(LiveManager.Platform.YOUTUBE) instanceof BroadcastSettings);
        assertTrue(LiveManager.getUiController() instanceof YoutubeLiveFragment);

        LiveManager.release(RuntimeEnvironment.getApplication());
        assertTrue(LiveManager.isSelected(LiveManager.Platform.UNSELECTED));
        assertNull(LiveManager.getUiController());
        assertNull(LiveManager.getPlatformApi());
        // After release, selecting UNSELECTED yields no request object.
        assertNull(LiveManager.selectPlatform(LiveManager.Platform.UNSELECTED));
    }

    /**
     * Going live (here on Twitch, from its create screen): once the capture is allowed the screen
     * and microphone are encoded and published to the RTMP connection, the live is kept on air,
     * the live info window counts the viewers, and the notification switches to the live one, whose buttons pause, resume and (once the
     * user confirms) end it, bringing the recording notification back.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void goesOnAirPublishingTheScreenAndEnds() throws Exception {
        // Started here rather than in a @Before, since the selection test needs no server.
        server = new StubServer();
        TwitchService twitch = new TwitchService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        Application app = RuntimeEnvironment.getApplication();
        LiveTestSupport.prepareDevice();
        // The streamer shows the comments and the live info window; two viewers are watching.
        TwitchLiveSettings.getInstance().setScreenNotify(true);
        TwitchLiveSettings.getInstance().setLiveNotifyShown(true);
        // Each watch adds one viewer on the stub service, so the live window later shows "2".
        twitch.watch();
        twitch.watch();
        // Started before the live, so the switch from the recording notification to the live one
        // can be seen.
        GlobalNotificationManager.getInstance(app).start();
        // Saved before the create screen is built, so the screen finds a token when it starts the
        // live.
        TwitchTokenUtils.saveAccessToken(TwitchService.TEST_TOKEN);
        TwitchCreateLiveActivity screen = Robolectric.buildActivity(TwitchCreateLiveActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.live_stream_name)).setText("Speedrun");
        screen.findViewById(R.id.live_start_button).performClick();
        // Taken right after the click and kept for the whole test; the manager itself returns null
        // once the live has ended.
        BaseLiveSession live = LiveManager.getPlatformService();
        LiveTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LiveTestSupport.allowCapture();

        LiveTestSupport.waitFor(live::isLiveOrPaused);
        // More than 10 frames on each track shows that both video and audio are reaching the RTMP
        // connection.
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        LiveTestSupport.waitFor(() -> rtmp.getVideoFrameCount() > 10 && rtmp.getAudioFrameCount() > 10);
        assertTrue(live.isLiveOrPaused() && LiveStatus.living);
        // The last posted notification must be on the live channel while on air.
        assertEquals("com.screenshot.REC.screen.recorder.free.durecorder.LiveNotification", shownChannel(app));
        LiveTestSupport.waitFor(() -> "2".contentEquals(((TextView) windowView(app, R.id.live_audience_text)).getText()));

        // The live notification's buttons, handled by the live window: pause, resume, then stop,
        // which asks first.
        List<String> states = new ArrayList<>();
        live.addStateListener(new BaseLiveSession.LiveStateListener() {
            public void onPrepared() {
            }

            public void onLiving() {
                states.add("living");
            }

            public void onPaused() {
                states.add("paused");
            }

            public void onStopped() {
                states.add("stopped");
            }
        });
        tapLiveNotification(app, "pause");
        // Only the pause so far: resume adds "living" next.
        assertEquals(Arrays.asList("paused"), states);
        tapLiveNotification(app, "resume");

        // The live window's menu: pause and resume, the comments closed, and the live tools,
        // whose camera row opens the camera window over the live.
        LiveFloatWindowManager window = LiveFloatWindowManager.getInstance(app);
        // The window's buttons are private fields read by reflection; this one toggles, so the
        // first click pauses and the second resumes.
        View pause = ReflectionHelpers.getField(window, "pauseButton");
        pause.performClick();
        pause.performClick();
        // Four entries: a pause and resume from the notification, then a pause and resume from the
        // window button.
        assertEquals(Arrays.asList("paused", "living", "paused", "living"), states);
        BaseLiveFragment overlay = LiveManager.getUiController();
        assertTrue(overlay.isCommentsOpen());
        ((View) ReflectionHelpers.getField(window, "commentButton")).performClick();
        assertFalse(overlay.isCommentsOpen());
        // Robolectric reports no cameras until one is added; a front camera at index 0 lets the
        // camera tool open its window.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ((View) ReflectionHelpers.getField(window, "toolsButton")).performClick();
        windowView(app, R.id.live_tools_item_camera).performClick();
        assertTrue(CameraManager.getInstance(app).isCameraShown());

        tapLiveNotification(app, "stop");
        // Stop only asks: no state changes until the confirmation's positive button is clicked.
        assertEquals(4, states.size());
        windowView(app, R.id.pos_btn).performClick();
        // The manager drops the session once the live has fully ended, so this wait marks the end
        // of the stop.
        LiveTestSupport.waitFor(() -> LiveManager.getPlatformService() == null);
        // Index 4 is the fifth entry, after the four from the pause and resume steps.
        assertEquals("stopped", states.get(4));
        assertFalse(LiveStatus.living);
        assertFalse(rtmp.isConnected());
        // After the live the last posted notification is no longer on the live channel.
        assertFalse("com.screenshot.REC.screen.recorder.free.durecorder.LiveNotification".equals(shownChannel(app)));
    }

    /**
     * A button of the live notification: its broadcast reaches the manifest's DuReceiver (handed
     * over directly, since Robolectric would also hand it to the app's own registered instance).
     */
    private static void tapLiveNotification(Application app, String button) {
        new DuReceiver().onReceive(app, new Intent(
                "com.screenshot.REC.screen.recorder.free.durecorder.live.notification." + button));
        // Runs what the receiver posted to the main looper before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of a window that the app added over the screen. */
    public static View windowView(Context context, int id) {
        // Searches every view added through WindowManager, in the order the shadow lists them, and
        // returns the first match that is shown, so a hidden copy in another window is skipped;
        // AssertionError when none is shown.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no window shows " + id);
    }

    /**
     * Takes the last of all posted notifications as the one now shown; null when none has been
     * posted.
     */
    private static String shownChannel(Application app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            last = n;
        }
        return last == null ? null : last.getChannelId();
    }
}
