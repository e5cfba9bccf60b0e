/*
 * Drives the Tamago live flow end to end against a StubServer. Each test points BackendHost at the
 * server, and TamagoService, built on the same server, both answers the app's requests and records
 * what they carried. The tests go through the real create and settings screens and reach the
 * session, request and comment adapter through LiveManager, which @After releases. Asynchronous
 * answers arrive on the main looper, which waitFor runs until a condition holds.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.account.tamago.TamagoLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.ChatItem;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.PollCallback;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookLiveTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoLiveConfig;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity.TamagoLiveSettingActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.live.TamagoLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoCategory;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoUserInfo;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.stream.TamagoLiveAdapter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoJsonParser;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.TwitchLiveTest;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.TamagoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TamagoLiveTest {
    /**
     * Started afresh before every test and stopped after it.
     */
    private StubServer server;
    private TamagoService tamago;

    @Before
    public void startTamago() throws Exception {
        server = new StubServer();
        tamago = new TamagoService(server);
        // The app's backend host is read from this system property, so setting it to what
        // startServer returns sends the app's requests to this StubServer.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopTamago() {
        LiveManager.release(RuntimeEnvironment.getApplication());
        // The release's quit broadcast is delivered now, not to the next test's screens.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /**
     * After sign-in, going live from the create screen opens a live in the user's room with its
     * title and game, gives the publish address and the room as the live link; the comments are
     * read and the live ends on stop.
     */
    @Test
    public void liveOpensWithTitleAndGameReadsCommentsAndEnds() throws Exception {
        AtomicBoolean signedIn = new AtomicBoolean();
        // The test relies on login calling onStart before it returns, since the flag is checked at
        // once with no wait; progress codes are ignored.
        TamagoLoginManager.getInstance().login(new StateListener() {
            @Override
            public void onStart() {
                signedIn.set(true);
            }

            @Override
            public void onProgress(int code) {
            }
        });
        assertTrue(signedIn.get());
        // A fresh sign-in must leave a token that is not yet expired.
        assertTrue(TamagoLoginManager.getInstance().isTokenValid());

        // On Wi-Fi the start goes ahead without first asking about mobile data.
        TwitchLiveTest.useWifi();
        // The category chosen last time is the one the screen starts with.
        TamagoLiveSettings.getInstance().setCategory(TamagoJsonParser.groupToJson(new TamagoCategory(4, "Minecraft")));
        // setup() runs the screen through create, start and resume, so it reads the saved category
        // as it opens.
        TamagoCreateLiveActivity screen = Robolectric.buildActivity(TamagoCreateLiveActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.live_stream_name)).setText("Building a castle");
        screen.findViewById(R.id.live_start_button).performClick();

        TamagoLiveSession live = LiveManager.getPlatformService();
        TamagoAuthRequest request = LiveManager.getPlatformApi();
        // Waits for the publish address before anything is checked, since the start's requests
        // answer asynchronously.
        waitFor(() -> request.getRtmpUrl() != null);
        assertEquals("Building a castle", tamago.getTitle());
        // The game is sent as the category's id, so TamagoCategory(4, ...) arrives as the string
        // 4.
        assertEquals("4", tamago.getGameId());
        assertTrue(request.getRtmpUrl().startsWith("rtmp://live.tamago.example/live/"));
        // The live link kept in settings is the room TamagoService reports, not the publish
        // address.
        assertEquals(TamagoService.TEST_ROOM, TamagoLiveSettings.getInstance().getLiveLink());

        List<ChatItem> comments = new ArrayList<>();
        TamagoLiveAdapter adapter = LiveManager.getCommentService();
        // This comment exists before polling starts and is still delivered on the first poll, so
        // what the room already held is read here.
        tamago.comment("Ann", "nice build");
        adapter.start(new PollCallback() {
            @Override
            public void onMessages(List<ChatItem> list) {
                comments.addAll(list);
            }

            @Override
            public void onCommentTotal(int total) {
            }

            @Override
            public void onCommentCount(int count, int platform) {
            }
        });
        waitFor(() -> comments.size() == 1);
        tamago.comment("Ben", "more towers");
        // refresh asks again, and the list grows to two, so the second poll added only Ben's
        // comment.
        adapter.refresh();
        waitFor(() -> comments.size() == 2);
        assertEquals("Ben", comments.get(1).name);
        assertEquals("more towers", comments.get(1).message);
        // The adapter keeps every comment it has passed on, one item each.
        assertEquals(2, adapter.getItemCount());

        // isStopped already holds when stopLive returns, as the next line checks with no wait.
        live.stopLive();
        assertTrue(live.isStopped());
    }

    /**
     * An expired token is renewed with the refresh token, and the new one is accepted; a token
     * that Tamago refuses closes the create screen and signs in again.
     */
    @Test
    public void expiredTokenIsRenewedAndRefusedTokenSignsInAgain() throws Exception {
        // Issued two hours ago with a 3600 lifetime, the token is kept, so the user counts as
        // logged in, but its time ran out an hour ago.
        TamagoLiveSettings.getInstance().saveToken(new com.valravan.videorecording.screen.recorder.main
                .live.platforms.tamago.model.TamagoLiveSession(TamagoService.TEST_TOKEN, 3600,
                TamagoService.TEST_REFRESH_TOKEN, System.currentTimeMillis() - 2 * 3600 * 1000L));
        assertTrue(TamagoLoginManager.getInstance().isLoggedIn());
        assertFalse(TamagoLoginManager.getInstance().isTokenValid());

        AtomicBoolean renewed = new AtomicBoolean();
        // The renewal uses the saved refresh token; the error path is left empty, so a failure
        // shows up only as waitFor timing out.
        TamagoApi.refreshAccessToken(new TamagoApi.RefreshTokenCallback() {
            @Override
            public void onTokenRefreshed(com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoLiveSession session) {
                renewed.set(true);
            }

            @Override
            public void onError(int code, VolleyError error) {
            }
        });
        waitFor(renewed::get);
        assertTrue(TamagoLoginManager.getInstance().isTokenValid());
        AtomicReference<TamagoUserInfo> user = new AtomicReference<>();
        // A room lookup answered with the TEST_ROOM profile shows the renewed token is one the
        // server accepts.
        TamagoApi.getRoomInfo("test", new TamagoApi.RoomInfoCallback() {
            @Override
            public void onRoomInfo(TamagoUserInfo info) {
                user.set(info);
            }

            @Override
            public void onError(int code, VolleyError error) {
            }
        });
        waitFor(() -> user.get() != null);
        assertEquals(TamagoService.TEST_ROOM, user.get().profileUrl);

        TwitchLiveTest.useWifi();
        // This token is saved as issued now, so it passes the local expiry check and only the
        // server's refusal can stop the start.
        TamagoLiveSettings.getInstance().saveToken(new com.valravan.videorecording.screen.recorder.main
                .live.platforms.tamago.model.TamagoLiveSession("refused-token", 3600,
                "refused-refresh", System.currentTimeMillis()));
        TamagoCreateLiveActivity screen = Robolectric.buildActivity(TamagoCreateLiveActivity.class).setup().get();
        screen.findViewById(R.id.live_start_button).performClick();
        TamagoLiveSession live = LiveManager.getPlatformService();

        // A refused token ends with the screen finishing and the session stopped; both are checked
        // only after the wait.
        waitFor(screen::isFinishing);
        assertTrue(live.isStopped());
        // The sign-in stand-in grants the test account again.
        assertEquals(TamagoService.TEST_TOKEN, TamagoLiveSettings.getInstance().getCcsToken());
    }

    /**
     * The live settings opened from the create screen: the user's name, fetched when none is
     * kept, the chosen resolution, and sign-out, which closes the create screen.
     */
    @Test
    public void settingsShowTheUserKeepTheResolutionAndSignOut() throws Exception {
        TamagoLiveSettings.getInstance().saveToken(new com.valravan.videorecording.screen.recorder.main
                .live.platforms.tamago.model.TamagoLiveSession(TamagoService.TEST_TOKEN, 3600,
                TamagoService.TEST_REFRESH_TOKEN, System.currentTimeMillis()));
        TamagoCreateLiveActivity screen = Robolectric.buildActivity(TamagoCreateLiveActivity.class).setup().get();
        screen.findViewById(R.id.live_settings).performClick();
        // Under Robolectric the settings click only records an intent; the settings screen is
        // built from it so it gets the same extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TamagoLiveSettingActivity settings = Robolectric.buildActivity(TamagoLiveSettingActivity.class, intent)
                .setup().get();
        View rows = settings.findViewById(R.id.recycleview);
        // No user name is kept yet, so the row fills in only after the user info request answers
        // with Test Tamago.
        waitFor(() -> FacebookLiveTest.viewWithText(rows.findViewById(R.id.live_setting_item_user_info),
                "Test Tamago") != null);

        rows.findViewById(R.id.live_setting_item_video_resolution).performClick();
        // tapTarget picks the 480p entry from the choice the row click opened.
        FacebookLiveTest.tapTarget("480p");
        waitFor(() -> FacebookLiveTest.viewWithText(rows.findViewById(R.id.live_setting_item_video_resolution),
                "480p") != null);
        // Reading it through a new TamagoLiveConfig shows the choice was stored, not only drawn in
        // the row.
        assertEquals("480p", new TamagoLiveConfig().getStreamKey());

        rows.findViewById(R.id.live_setting_item_logout).performClick();
        // Sign-out asks first; the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        // Running the main looper delivers what sign-out posts, after which the create screen has
        // been asked to finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TamagoLoginManager.getInstance().isLoggedIn());
        assertTrue(screen.isFinishing());
    }

    /** Runs the main looper, where Volley hands its answers over, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms of looper time and 20 ms of real sleep, about ten seconds;
        // the sleep lets Volley's worker threads answer.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Checks once more, so a condition still false after the last round fails the test instead
        // of falling through.
        assertTrue(condition.getAsBoolean());
    }
}
