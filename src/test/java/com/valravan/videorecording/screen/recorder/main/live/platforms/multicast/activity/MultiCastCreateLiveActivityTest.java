/*
 * Drives the several-platforms live from the chooser to its end under Robolectric, against one
 * local stub server that answers for the backend, Facebook Graph, Twitch and YouTube. signIn
 * builds the stubs, points BackendHost at the server through a system property and signs in to
 * Facebook by token and to YouTube through its login manager; stopServices undoes each step so the
 * next test starts fresh. The helpers follow the user's path in order: openFromChooser builds the
 * create screen from the intent the chooser started, check ticks platform rows, allowScreenCapture
 * answers the capture prompt, and forwardStatus asks the backend what it still forwards. One test
 * goes live on three platforms and ends; the other shows that one failing platform stops the whole
 * start.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.live.rtmp.client.connection.RtmpConnection;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchTokenUtils;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.select.LiveSelectLauncher;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.controller2.MulticastLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.model.MulticastState;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.online.net.api.response.forward.StatusListResponse;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.screenrecorder.request.multicast.MulticastSessionRequest;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.FacebookGraphService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.TwitchService;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CompletableFuture;

/**
 * Going live on several platforms at once: the create screen, opened from the platform chooser,
 * creates a live on each checked platform, publishes one stream to the backend's forward address,
 * and ends the live on all of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MultiCastCreateLiveActivityTest.GrantedProjectionManager.class)
public class MultiCastCreateLiveActivityTest {
    /**
     * The device's screen capture: Robolectric gives no projection for an allowed capture, so this
     * hands out one that captures nothing.
     */
    @Implements(MediaProjectionManager.class)
    public static class GrantedProjectionManager {
        /**
         * Ignores resultCode and resultData and always returns a projection over
         * IMediaProjection.Default, so any answer the test broadcasts counts as an allowed
         * capture.
         */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return new MediaProjection(RuntimeEnvironment.getApplication(), new IMediaProjection.Default());
        }
    }

    /**
     * Built fresh in signIn and stopped last in stopServices; every stub service below is built on
     * it.
     */
    private StubServer server;
    /**
     * Set only by openFromChooser; stopServices calls pause, stop and destroy on it, so every test
     * must open the screen through openFromChooser or teardown fails on a null controller.
     */
    private ActivityController<MultiCastCreateLiveActivity> screen;
    /**
     * Kept so the tests can read back what the app sent: the broadcast through getBroadcast and
     * the channel status through getStatus.
     */
    private TwitchService twitch;
    private YouTubeLiveService youtube;

    @Before
    public void signIn() throws Exception {
        server = new StubServer();
        // The backend and Facebook stubs are built on the same server, but nothing is read back
        // from them, so their objects are not kept.
        new BackendService(server);
        new FacebookGraphService(server);
        twitch = new TwitchService(server);
        youtube = new YouTubeLiveService(server);
        // The address startServer returns becomes BackendHost.PROPERTY, so the app's backend
        // requests reach the stub; stopServices clears it again.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        // The device allows what the app asks and is on Wi-Fi, and the user has seen the live guide.
        LiveTestSupport.prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.setLiveGuidePending(false);
        FacebookApi.setAccessToken(FacebookGraphService.TEST_TOKEN);
        // A one-element array lets the anonymous listener set a flag that the lambda passed to
        // waitFor reads, since captured locals must be effectively final.
        boolean[] signedIn = new boolean[1];
        // onStart counts as signed in; any onProgress call fails the setup at once, with the state
        // in the message.
        YouTubeLoginManager.getInstance(app).login(new StateListener() {
            @Override
            public void onStart() {
                signedIn[0] = true;
            }

            @Override
            public void onProgress(int state) {
                throw new AssertionError("YouTube sign-in failed: " + state);
            }
        });
        // signIn does not return until the login reports onStart, so every test starts with
        // YouTube signed in.
        waitFor(() -> signedIn[0]);
    }

    @After
    public void stopServices() {
        // The live is ended first, then the screen and LiveManager are let go, the capture grant
        // is forgotten, and only then is the backend address cleared and the server stopped.
        LiveTestSupport.endLive();
        // Closed, the screen stops following the accounts, which the next test signs in again.
        screen.pause().stop().destroy();
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        // The system property is process-wide, so without clearing it the next test would see the
        // address of a server that is already stopped.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /** Opens the create screen as the user does: the live chooser, then its several-platforms entry. */
    private MultiCastCreateLiveActivity openFromChooser() {
        Application app = RuntimeEnvironment.getApplication();
        LiveSelectLauncher.show(app, "window");
        // Idling the main looper runs the work the chooser posted, so its window is present before
        // the scan below.
        shadowOf(Looper.getMainLooper()).idle();
        // Stays null if no window holds the several-platforms entry; the click below then throws
        // and the test fails there.
        View entry = null;
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every view the shadow window manager holds is searched; if more than one window has the
        // entry, the last one wins.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (window.findViewById(R.id.durec_live_platform_multi_container) != null) {
                entry = window.findViewById(R.id.durec_live_platform_multi_container);
            }
        }
        entry.performClick();
        // The click starts the create screen through the application; the shadow records the
        // intent instead of launching it, so the test builds the activity from that intent with
        // setup, which runs it up to resumed.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiCastCreateLiveActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(MultiCastCreateLiveActivity.class, intent).setup();
        return screen.get();
    }

    /** Ticks or unticks a platform's row once its account has been looked up. */
    private static void check(MultiCastCreateLiveActivity activity, int row, boolean on) {
        // row is the view id of one platform's row; each row holds its own checkbox under the same
        // id.
        CheckBox box = activity.findViewById(row).findViewById(R.id.platform_live_check_box);
        // The box stays disabled until the row's account lookup is done, so a click before that
        // could be lost.
        waitFor(box::isEnabled);
        // Clicks only when the box differs from the wanted state, so calling check(..., true) on
        // an already ticked row leaves it ticked; performClick goes through the click listener as
        // a user tap would.
        if (box.isChecked() != on) {
            box.performClick();
        }
    }


    /** The user allows the screen capture that the live asks for once its platforms are ready. */
    private static void allowScreenCapture() {
        Application app = RuntimeEnvironment.getApplication();
        // Holds the intent read in the last poll, so the lambda can both test it and leave it for
        // later use.
        Intent[] prompt = new Intent[1];
        // Each poll takes the next started activity off the shadow, so intents other than the
        // prompt are dropped and polling goes on until the prompt appears.
        waitFor(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null
                && prompt[0].getComponent().getClassName().equals(DuRecordPermissionPromptActivity.class.getName()));
        // The prompt's answer when the user taps "Start now".
        Intent allowed = new Intent("com.capturerecorder.receditor.screen.recorder.SCREEN_RECORD_PERMISSION")
                .putExtra("result_code", Activity.RESULT_OK).putExtra("data", new Intent());
        // The broadcast carries RESULT_OK and an empty data intent; with GrantedProjectionManager
        // in place, that empty intent still yields a projection.
        LocalBroadcastManager.getInstance(app).sendBroadcast(allowed);
    }

    /** The backend's forward status of each platform, through the app's own status request. */
    private static StatusListResponse forwardStatus(MulticastState state) throws Exception {
        // The future turns the request's callback into a return value; on failure it completes
        // exceptionally, so get throws an ExecutionException wrapping the AssertionError.
        CompletableFuture<StatusListResponse> result = new CompletableFuture<>();
        new MulticastSessionRequest(state, new BaseRequest.Listener<StatusListResponse>() {
            @Override
            public void onSuccess(StatusListResponse response) {
                result.complete(response);
            }

            @Override
            public void onFailure(String message) {
                result.completeExceptionally(new AssertionError(message));
            }
        }).start();
        // The answer comes on the main thread, as on a device.
        waitFor(result::isDone);
        // By now the future is done, so get returns at once or throws the failure.
        return result.get();
    }

    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void goesLiveOnYoutubeFacebookAndTwitchAtOnceAndEndsOnAll() throws Exception {
        // The Twitch token is saved before the screen opens, so the Twitch row finds an account
        // when it looks one up.
        TwitchTokenUtils.saveAccessToken(TwitchService.TEST_TOKEN);
        MultiCastCreateLiveActivity activity = openFromChooser();
        TextView start = activity.findViewById(R.id.live_start_button);
        check(activity, R.id.platform_youtube, true);
        // With YouTube alone the start button is disabled; it is enabled once all three rows are
        // ticked, while two ticked rows are not checked here.
        assertFalse(start.isEnabled());
        check(activity, R.id.platform_facebook, true);
        check(activity, R.id.platform_twitch, true);
        assertTrue(start.isEnabled());

        start.performClick();
        // Read right after the click, before capture is allowed: the live's controller and its
        // state, used below to wait on the live and read its address.
        MulticastLiveController live = LiveManager.getPlatformService();
        MulticastState state = LiveManager.getPlatformApi();
        allowScreenCapture();
        // Published: the screen closes once the stream goes to the backend's forward address.
        waitFor(activity::isFinishing);
        assertTrue(state.getRtmpUrl().startsWith("rtmp://"));
        // The expected title is the app's format string filled with the app name; both the YouTube
        // broadcast snippet and the Twitch status must have received it.
        String title = activity.getString(R.string.durec_live_with_app, activity.getString(R.string.app_name));
        assertEquals(title, youtube.getBroadcast().getJSONObject("snippet").getString("title"));
        assertEquals(title, twitch.getStatus());

        // On air: the screen and sound go to the forward address until the user ends the live,
        // and the backend stops forwarding to all three platforms.
        waitFor(live::isLiveOrPaused);
        // The live's RTMP connection, from which frame counts and the published address are read.
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        // More than 10 frames each of video and audio shows both tracks are flowing, not only that
        // the connection opened.
        waitFor(() -> rtmp.getVideoFrameCount() > 10 && rtmp.getAudioFrameCount() > 10);
        // The connection's stream field is read by reflection; its text must equal the state's
        // address, so the one stream goes to the backend's forward address.
        assertEquals(state.getRtmpUrl(), ReflectionHelpers.getField(rtmp, "stream").toString());
        live.stopLive();
        waitFor(live::isStopped);
        // Asked only after the live has stopped; exactly one entry per ticked platform is
        // expected, 3 here, each with status 0.
        StatusListResponse status = forwardStatus(state);
        assertEquals(3, status.statuses.size());
        for (StatusListResponse.StatusItem item : status.statuses) {
            assertEquals(0, item.status);
        }
        // The live ends once its encoders have finished: it lets go of what it listened to.
        waitFor(() -> !(boolean) ReflectionHelpers.getField(live, "isLive"));
    }

    @Test
    public void onePlatformFailingStopsTheWholeStart() throws Exception {
        // A token that Twitch refuses: the Twitch live can't be created.
        TwitchTokenUtils.saveAccessToken("expired-token");
        MultiCastCreateLiveActivity activity = openFromChooser();
        // The choice of platforms is kept from the last live: here Facebook and Twitch.
        check(activity, R.id.platform_youtube, false);
        check(activity, R.id.platform_facebook, true);
        check(activity, R.id.platform_twitch, true);
        activity.findViewById(R.id.live_start_button).performClick();

        MulticastLiveController live = LiveManager.getPlatformService();
        TextView status = activity.findViewById(R.id.live_stream_status);
        // Waits until the status line is shown with text, since the Twitch failure comes back
        // asynchronously.
        waitFor(() -> status.getVisibility() == View.VISIBLE && status.length() > 0);
        assertEquals(activity.getString(R.string.durec_fail_to_conenct), status.getText().toString());
        // The whole live is stopped, not only the Twitch part, and the screen stays open, unlike
        // the success path where it finishes.
        assertTrue(live.isStopped());
        assertFalse(activity.isFinishing());
    }
}
