/*
 * Drives the Twitch live flow against a StubServer, which TwitchService, built on the same server,
 * uses to answer the app and to record the title, game, chat and viewers. One test goes fully live
 * with the capture shadows named in its @Config; the others cover a refused token and the settings
 * screen. The controller, chat manager and viewer poller come from LiveManager once the start
 * click has run. @After ends any live and waits for its float window to go, then releases
 * LiveManager before the server stops.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.live.rtmp.client.RtmpStreamInfo;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchLoginActivity;
import com.valravan.videorecording.screen.recorder.main.account.twitch.TwitchTokenUtils;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.floatwindow.LiveFloatWindowManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookLiveTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchLiveSettingActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.activity.TwitchSettingsData;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.api.TwitchUserParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.chat.ChatManager;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.live.TwitchLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.model.StreamCredentials;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.viewer.TwitchViewerCountPoller;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.TwitchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitchLiveTest {
    private StubServer server;
    private TwitchService twitch;

    @Before
    public void startTwitch() throws Exception {
        server = new StubServer();
        twitch = new TwitchService(server);
        // Points BackendHost at the StubServer so the app's requests reach TwitchService.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopTwitch() {
        // A stopped live ends on the main thread, which closes its float window: left open, the
        // next test's live would reuse it and show no live info.
        LiveTestSupport.endLive();
        // The float window manager's static instance is null once the window has closed, so this
        // wait shows the live has wound down.
        LiveTestSupport.waitFor(() -> ReflectionHelpers.getStaticField(LiveFloatWindowManager.class, "instance") == null);
        LiveManager.release(RuntimeEnvironment.getApplication());
        // The release's quit broadcast is delivered now, not to the next test's screens.
        shadowOf(Looper.getMainLooper()).idle();
        LiveTestSupport.forgetCapture();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /**
     * Going live from the create screen sets the channel's title and game and publishes to the
     * ingest server with the channel's stream key; the chat is read, the viewers counted and the
     * live ends on stop.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void liveSetsTitleAndGameReadsChatCountsViewersAndEnds() throws Exception {
        // Saving the test token right after signs the account in for the create screen.
        LiveTestSupport.prepareDevice();
        TwitchTokenUtils.saveAccessToken(TwitchService.TEST_TOKEN);
        // The game chosen last time is the one the screen starts with.
        TwitchLiveSettings.getInstance().setCategory(TwitchUserParser.toJson(
                new StreamCredentials("Minecraft", "https://static.twitch.example/boxart/Minecraft.jpg")));
        TwitchCreateLiveActivity screen = Robolectric.buildActivity(TwitchCreateLiveActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.live_stream_name)).setText("Speedrun");
        screen.findViewById(R.id.live_start_button).performClick();

        TwitchLiveController live = LiveManager.getPlatformService();
        // Starting opens another activity before capture; capture is allowed only after that start
        // is seen, and then the controller can reach the live or paused state.
        LiveTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        LiveTestSupport.allowCapture();
        LiveTestSupport.waitFor(live::isLiveOrPaused);
        // The channel's title is kept as its status and the game by name, matching the Minecraft
        // category saved above.
        assertEquals("Speedrun", twitch.getStatus());
        assertEquals("Minecraft", twitch.getGame());
        RtmpStreamInfo stream = ReflectionHelpers.getField(LiveTestSupport.connection(live), "stream");
        assertEquals("rtmp://live.twitch.tv/app/live_" + TwitchService.TEST_CHANNEL_ID + "_test", stream.getUrl());

        // What the room held before the live is not shown; what comes after is.
        twitch.say("Early", "before");
        List<ChatItem> chat = new ArrayList<>();
        ChatManager chatManager = LiveManager.getCommentService();
        chatManager.start(new PollCallback() {
            @Override
            public void onMessages(List<ChatItem> list) {
                chat.addAll(list);
            }

            @Override
            public void onCommentTotal(int total) {
            }

            @Override
            public void onCommentCount(int count, int platform) {
            }
        });
        // Bob speaks only once the chat manager reports a notified total of 0, so the list then
        // gets his message and not Early's.
        waitFor(() -> chatManager.getNotifiedTotal() == 0);
        twitch.say("Bob", "hello");
        chatManager.refresh();
        // Only one message arrives, so the earlier one was left out.
        waitFor(() -> chat.size() == 1);
        assertEquals("Bob", chat.get(0).name);
        assertEquals("hello", chat.get(0).message);

        TwitchViewerCountPoller viewers = LiveManager.getDataProvider();
        // Two watchers join before polling starts, so the count to wait for is 2.
        twitch.watch();
        twitch.watch();
        // The callback's reports are ignored; the check reads getLastCount directly.
        viewers.start(new IntervalCallback() {
            @Override
            public void onAudienceCount(int count, int platform) {
            }

            @Override
            public void onPlatformStatus(int status, int platform) {
            }
        });
        waitFor(() -> viewers.getLastCount() == 2);

        live.stopLive();
        assertTrue(live.isStopped());
    }

    /**
     * A token that Twitch no longer accepts stops the start, closes the create screen and opens
     * the sign-in again.
     */
    @Test
    public void refusedTokenStopsTheStartAndAsksForSignIn() throws Exception {
        // On Wi-Fi the start proceeds without the mobile data question, so it reaches the server.
        useWifi();
        // Locally this is just a saved access token; only the server's refusal stops the start.
        TwitchTokenUtils.saveAccessToken("revoked-token");
        TwitchCreateLiveActivity screen = Robolectric.buildActivity(TwitchCreateLiveActivity.class).setup().get();
        screen.findViewById(R.id.live_start_button).performClick();
        TwitchLiveController live = LiveManager.getPlatformService();

        waitFor(screen::isFinishing);
        assertTrue(live.isStopped());
        // The refused token is also forgotten, so the account no longer counts as signed in.
        assertFalse(TwitchAccountManager.getInstance().isLoggedIn());
        assertEquals(TwitchLoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The live settings opened from the create screen: the channel's name, fetched when none is
     * kept, the chosen resolution, and sign-out, which closes the create screen.
     */
    @Test
    public void settingsShowTheChannelKeepTheResolutionAndSignOut() throws Exception {
        TwitchTokenUtils.saveAccessToken(TwitchService.TEST_TOKEN);
        TwitchCreateLiveActivity screen = Robolectric.buildActivity(TwitchCreateLiveActivity.class).setup().get();
        screen.findViewById(R.id.live_settings).performClick();
        // The settings click only records an intent here; the settings screen is built from it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TwitchLiveSettingActivity settings = Robolectric.buildActivity(TwitchLiveSettingActivity.class, intent)
                .setup().get();
        View rows = settings.findViewById(R.id.recycleview);
        // The channel's login appears only once the user lookup answers, as no name is kept yet.
        waitFor(() -> FacebookLiveTest.viewWithText(rows.findViewById(R.id.live_setting_item_user_info),
                TwitchService.TEST_LOGIN) != null);

        rows.findViewById(R.id.live_setting_item_video_resolution).performClick();
        FacebookLiveTest.tapTarget("480p");
        waitFor(() -> FacebookLiveTest.viewWithText(rows.findViewById(R.id.live_setting_item_video_resolution),
                "480p") != null);
        // Reading back through a new TwitchSettingsData shows the choice was stored, not only
        // drawn.
        assertEquals("480p", new TwitchSettingsData().getChannelName());

        rows.findViewById(R.id.live_setting_item_logout).performClick();
        // Sign-out asks first; the positive button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        // Delivers what sign-out posts to the main looper, after which the account is gone and the
        // create screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TwitchAccountManager.getInstance().isLoggedIn());
        assertTrue(screen.isFinishing());
    }

    /** Going live on a mobile network asks first; on Wi-Fi it starts at once. */
    public static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network with subtype 0; unlike YouTubeTestSupport.onWifi,
        // its type name is left unset.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper, where Volley hands its answers over, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms of looper time plus 20 ms of real sleep, about ten seconds,
        // giving Volley's threads time to answer.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // A final check, so a condition still false after the last round fails rather than falling
        // through.
        assertTrue(condition.getAsBoolean());
    }
}
