/*
 * Drives a donation from saved PayPal account to on-stream overlays in one Robolectric run. Setup
 * starts a stub server with backend, live and subscription services, points the app's backend host
 * at it and signs in to YouTube. The test then saves the donation account, turns on the overlay
 * settings, goes live from the create screen and reads the encoder's private fields to find the
 * overlay views. It posts a donation to the saved link and polls each view's text. Teardown ends
 * the live, releases what it held and resets process-wide flags, so each test starts fresh.
 */
package com.valravan.videorecording.screen.recorder.main.donation.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.common.encoder.BaseLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.PaypalAccountEditActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingPrimary;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity.tools.livesetting.LiveSettingSecondary;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;
import com.valravan.videorecording.stubs.server.YouTubeSubscriptionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A donation during a YouTube live: a viewer donates on the channel's donation address, the
 * backend pushes it over the chat socket, and the overlays that the live encoder draws into the
 * stream show it: the message, the rank and the donation goal's progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
        RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
public class LiveDonationOverlayTest {
    // Created fresh for each test and stopped last in stopServices; its URL is what
    // BackendHost.PROPERTY points the app at.
    private StubServer server;
    // A field only so stopServices can tear the create screen down; it stays null when the test
    // fails before building it, which the null check covers.
    private ActivityController<YoutubeCreateLiveActivity> screen;

    @Before
    public void startServices() throws Exception {
        server = new StubServer();
        // The three services are created only for what their constructors do with the server; no
        // reference to them is kept.
        new BackendService(server);
        new YouTubeLiveService(server);
        new YouTubeSubscriptionService(server);
        // Set before signing in and before any screen is built, so every backend request that
        // follows reaches the stub server.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        LiveTestSupport.prepareDevice();
        YouTubeTestSupport.onWifi();
        YouTubeTestSupport.signIn();
    }

    @After
    public void stopServices() {
        // Runs first so a live left running by a failed assertion is ended before its create
        // screen and the manager are released.
        LiveTestSupport.endLive();
        // An undestroyed create screen would end a later test's live when its quit broadcast comes.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Drops the selected platform and its session, so the next test selects a platform from
        // scratch.
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        ChatServiceManager.getInstance().disconnectAsync();
        YouTubeLoginManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        // The overlays' flags live as long as the process: back to what fresh settings give.
        GoalStateFlag.getInstance().setState(false);
        GoalFlag.getInstance().setState(false);
        LiveStateFlag.getInstance().setState(false);
        // The property is cleared before the server stops, so nothing later resolves the backend
        // host to a stopped server.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void donationShowsOverTheLiveAndMovesTheGoal() throws Exception {
        // The streamer saves the PayPal account on its screen (from the donation settings), which
        // gives the channel its donation link, and shows the message, the rank and a $50 donation
        // goal over the stream rather than on the screen.
        Application app = RuntimeEnvironment.getApplication();
        PaypalAccountEditActivity paypal = Robolectric.buildActivity(PaypalAccountEditActivity.class,
                new Intent(app, PaypalAccountEditActivity.class).putExtra("from", "from_setting")).setup().get();
        ((EditText) paypal.findViewById(R.id.et_paypal_account)).setText("streamer@example.com");
        paypal.findViewById(R.id.btn_account_commit).performClick();
        // The commit saves in the background and the donation link stays empty until then; the
        // donation posted later goes to this link, so the test must wait here.
        LiveTestSupport.waitFor(() -> !LiveToolsPrefs.getRdlu().isEmpty());
        LiveSettingPrimary.getInstance().setPrimaryEnabled(false);
        LiveSettingSecondary.getInstance().setPrimaryEnabled(true);
        LiveSettingSecondary.getInstance().setSecondaryEnabled(true);
        LiveSettingSecondary.getInstance().setQuaternaryEnabled(true);
        // With a $50 target the goal overlay shows $0 and $50 before any donation, and $15.5 after
        // the one below.
        LiveToolsPrefs.setDonationGoalAmount(50f);

        // Assigned to the field at once, so stopServices can destroy the screen even if a later
        // wait times out.
        screen = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup();
        screen.get().findViewById(R.id.live_start_button).performClick();
        // Starting the live first starts an activity that asks for screen capture; only after it
        // has started can allowCapture grant it.
        LiveTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LiveTestSupport.allowCapture();
        // The session exists from the start click on; waitFor then polls until it reports live or
        // paused.
        BaseLiveSession live = LiveManager.getPlatformService();
        LiveTestSupport.waitFor(live::isLiveOrPaused);

        // The views of the overlays that the live encoder draws into the stream, by kind.
        Object encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(live, "publisher"), "liveEncoder");
        // The publisher sets the list before it fills it: a pair for each of the three kinds above.
        LiveTestSupport.waitFor(() -> ReflectionHelpers.getField(encoder, "goalRenderers") != null
                && ((List<?>) ReflectionHelpers.getField(encoder, "goalRenderers")).size() == 6);
        // Keyed by overlay class, so both renderers of a pair land on one key and the later one's
        // view replaces the earlier one's.
        Map<Class<?>, View> overlays = new HashMap<>();
        for (Object renderer : (List<?>) ReflectionHelpers.getField(encoder, "goalRenderers")) {
            Object overlay = ReflectionHelpers.getField(renderer, "display");
            overlays.put(overlay.getClass(), ReflectionHelpers.getField(overlay, "view"));
        }
        View goal = overlays.get(GoalOverlay.class);
        // Before any donation the goal overlay must show both the raised amount and the target.
        LiveTestSupport.waitFor(() -> texts(goal).contains("$0") && texts(goal).contains("$50"));

        // BackendHost.rewrite maps the saved link onto the stub server; the viewer's name and
        // amount are added as query parameters, and the backend then pushes the donation over the
        // chat socket.
        OnlineVideosTestSupport.call("POST", BackendHost.rewrite(LiveToolsPrefs.getRdlu())
                + "&name=Ann&amount=15.5", null);
        LiveTestSupport.waitFor(() -> texts(overlays.get(MessageOverlay.class)).contains("Ann"));
        LiveTestSupport.waitFor(() -> texts(overlays.get(RankOverlay.class)).contains("Ann"));
        // One donation of 15.5 against a $50 goal: raised goes from $0 to $15.5.
        LiveTestSupport.waitFor(() -> texts(goal).contains("$15.5"));
        live.stopLive();
        // Stopping the live ends goal tracking; the wait confirms it before teardown releases the
        // manager.
        LiveTestSupport.waitFor(() -> !GoalDataHelper.getInstance().isActive());
    }

    // Joins the text of every TextView under view, depth first, each followed by a space, so a
    // contains check can match across separate labels: a group holding "$0" and "$50" gives "$0
    // $50 ". A view that is neither a TextView nor a group adds nothing.
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
