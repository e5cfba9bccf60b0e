/*
 * Before each test, a local server answering Graph API and backend paths is started, and
 * BackendHost's property points the app at it. After each test, the live session is released, the
 * main looper idled, capture support reset, the property cleared and the server stopped. Tests
 * drive real screens and FacebookApi calls, and because the answers come from OkHttp's threads,
 * they wait with waitFor, which runs the main looper and sleeps in turns. post and status act on
 * the server as the user would on Facebook itself, while viewWithText and tapTarget find and tap
 * rows of the latest dialog by their text. The empty callback classes at the end let a test
 * override only the outcome it waits for.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.live.rtmp.client.connection.RtmpConnection;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginActivity;
import com.valravan.videorecording.screen.recorder.main.account.facebook.FacebookLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveResultActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettingActivity;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.chat.FacebookChatPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request.LiveShareController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.stream.FacebookLiveStreamer;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target.ViewerCountPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.FacebookGraphService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Facebook sign-in, pages and groups as targets, a live created on a page, shared, its comments
 * and viewers polled and ended, all against the Graph API's stand-in; and the result shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLiveTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        new FacebookGraphService(server);
        new BackendService(server);
        // The property is set before any screen or API call builds a URL from it.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopServer() {
        LiveManager.release(RuntimeEnvironment.getApplication());
        // The release's quit broadcast is delivered now, not to the next test's screens.
        shadowOf(Looper.getMainLooper()).idle();
        LiveTestSupport.forgetCapture();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /** Runs the main looper until done holds, for answers posted from OkHttp's threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each turn advances the main looper's clock by 20 ms and sleeps 20 ms of real time, for
        // at most 10 s; the final assert fails the test if done never held.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the user does on Facebook itself: posts to the Graph API's stand-in. */
    private JSONObject post(String path, String... fields) throws Exception {
        // fields alternate name and value: post("/me/accounts", "name", "My Page", "category",
        // "Gaming") sends access_token, name=My Page and category=Gaming.
        FormBody.Builder body = new FormBody.Builder().add("access_token", FacebookGraphService.TEST_TOKEN);
        for (int i = 0; i < fields.length; i += 2) {
            body.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(server.getUrl() + "/graph.facebook.com" + path)
                .post(body.build()).build();
        // The call runs synchronously on the test thread, so the server has stored the change
        // before post returns.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /**
     * Returns the live video's status field. It gives an empty string when there is none, and null
     * when the request or parsing fails, as after the server stops, so a wait on it simply keeps
     * polling.
     */
    private String status(String liveVideoId) {
        Request request = new Request.Builder().url(server.getUrl() + "/graph.facebook.com/" + liveVideoId
                + "?access_token=" + FacebookGraphService.TEST_TOKEN).build();
        try {
            return new JSONObject(new OkHttpClient().newCall(request).execute().body().string())
                    .optString("status");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Signed in several times in a row, as the user does after each sign-out: each time the app
     * hears of it on its main thread, where the sign-in's callers update their views, and the
     * sign-in screen closes and announces the sign-in.
     */
    @Test
    public void signInGrantsTheTestAccountEachTimeAndSignOutForgetsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // On Wi-Fi: the backend calls send the network's type name, which Robolectric's shadow
        // leaves out.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        AtomicInteger announced = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        };
        // The receiver is registered once for all three rounds, so its count equals the round
        // number once that round's announcement has arrived.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("action_facebook_login"));
        for (int time = 1; time <= 3; time++) {
            // A fresh reference each round means a thread recorded in an earlier round cannot
            // satisfy this round's wait.
            AtomicReference<Thread> heardOn = new AtomicReference<>();
            FacebookLoginManager.getInstance().login(new StateListener() {
                @Override
                public void onStart() {
                    heardOn.set(Thread.currentThread());
                }

                @Override
                public void onProgress(int state) {
                }
            });
            // login only records the start of the sign-in screen; building the screen from that
            // intent is what runs it.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(FacebookLoginActivity.class.getName(), intent.getComponent().getClassName());
            FacebookLoginActivity screen = Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
            // Copied into an effectively final local for the lambda; the wait needs onStart to
            // have run, the screen to be finishing, and this round's announcement to have arrived.
            int times = time;
            waitFor(() -> heardOn.get() != null && screen.isFinishing() && announced.get() == times);
            // onStart must have run on the main looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), heardOn.get());

            assertTrue(FacebookLoginManager.getInstance().isLoggedIn());
            assertNotNull(FacebookPrefs.getBduss());
            assertEquals("Test User", FacebookApi.getAccountName());
            // Signing out with true between rounds makes the next round's login start from signed
            // out.
            FacebookLoginManager.getInstance().logout(true);
            assertFalse(FacebookLoginManager.getInstance().isLoggedIn());
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Finds the view showing the text in a window's tree, as the user sees it. */
    public static View viewWithText(View root, String text) {
        // The search is depth-first, so the first match in child order wins; the text must equal
        // the view's whole text, not just part of it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the group entry's "add group" from the create screen and searches for the name. */
    private static EditText searchGroups(Activity screen, String name) throws InterruptedException {
        // Opens the target dialog, then the group entry, then its add-group row, so that the
        // latest dialog is the search dialog. The EditText is returned so that a test can search
        // again.
        screen.findViewById(R.id.live_stream_target_container).performClick();
        tapTarget(screen.getString(R.string.durec_facebook_group));
        tapTarget(screen.getString(R.string.durec_add_group));
        EditText search = ShadowDialog.getLatestDialog().findViewById(R.id.add_group_edit_text);
        search.setText(name);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    /** Taps the row of the latest dialog that shows the text, once it is listed. */
    public static void tapTarget(String text) throws InterruptedException {
        View[] row = new View[1];
        // The array lets the lambda hand the found view out. The latest dialog is read again on
        // every poll, so a dialog opened after the call is found once it is shown.
        waitFor(() -> (row[0] = viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) != null);
        View tapped = row[0];
        // The matching TextView may have no click listener itself, so the nearest ancestor that
        // has one gets the tap.
        while (!tapped.hasOnClickListeners()) {
            tapped = (View) tapped.getParent();
        }
        tapped.performClick();
        // Idling runs what the click posted before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The target dialog of the create screen: the timeline's privacy, a page, a group. */
    @Test
    public void timelinePagesAndGroupsAreListedAndChosenOnTheCreateScreen() throws Exception {
        // Setting the token directly skips the sign-in screen.
        FacebookApi.setAccessToken(FacebookGraphService.TEST_TOKEN);
        // The page and the group exist on the server before the screen opens and lists them.
        post("/me/accounts", "name", "My Page", "category", "Gaming");
        post("/me/groups", "name", "Speedrunners", "privacy", "OPEN");
        ActivityController<FacebookCreateLiveActivity> controller =
                Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup();
        FacebookCreateLiveActivity screen = controller.get();
        TextView target = screen.findViewById(R.id.live_stream_target);
        // The session is read once; the same session is checked after each choice.
        FacebookLiveSession session = LiveManager.getPlatformApi();

        screen.findViewById(R.id.live_stream_target_container).performClick();
        tapTarget(screen.getString(R.string.durec_facebook_status_me));
        assertEquals(screen.getString(R.string.durec_facebook_status_me), target.getText().toString());
        // The timeline choice is stored as the privacy value "SELF".
        assertEquals("SELF", FacebookPrefs.getInstance().getPrivacy());

        screen.findViewById(R.id.live_stream_target_container).performClick();
        tapTarget(screen.getString(R.string.durec_facebook_page));
        tapTarget("My Page");
        assertEquals("My Page", target.getText().toString());
        assertEquals("My Page", session.getLiveTarget().name);

        // A group is found by name and joined through the group entry's "add group".
        searchGroups(screen, "runners");
        tapTarget("Speedrunners");
        // Joining answers asynchronously, so the label is awaited. Choosing the group makes it the
        // session's account and clears the live target that the page had set.
        waitFor(() -> "Speedrunners".equals(target.getText().toString()));
        assertEquals("Speedrunners", session.getAccount().name);
        assertTrue(session.getLiveTarget() == null);
        // Closed, the screen no longer hears the quit broadcasts of the next screens.
        controller.destroy();
    }

    /** A search made again while a join runs drops that join; a group found then can be joined. */
    @Test
    public void aGroupIsJoinedAfterSearchingAgainDuringAJoin() throws Exception {
        FacebookApi.setAccessToken(FacebookGraphService.TEST_TOKEN);
        post("/me/groups", "name", "Speedrunners", "privacy", "OPEN");
        FacebookCreateLiveActivity screen = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();
        EditText search = searchGroups(screen, "runners");
        // Found and clicked by hand rather than with tapTarget, because tapTarget's idle after the
        // click would let the join answer before the new search starts.
        View[] row = new View[1];
        waitFor(() -> (row[0] = viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Speedrunners")) != null);
        while (!row[0].hasOnClickListeners()) {
            row[0] = (View) row[0].getParent();
        }
        // The join's answer can only come on the main looper, after the new search has begun.
        row[0].performClick();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The group found by the second search is joined normally this time.
        tapTarget("Speedrunners");
        waitFor(() -> "Speedrunners".equals(((TextView) screen.findViewById(R.id.live_stream_target)).getText().toString()));
    }

    /**
     * The live settings that the create screen's settings button opens: the account's name,
     * fetched when none is kept, the chosen resolution, which the live streams at, and sign-out.
     */
    @Test
    public void settingsShowTheAccountKeepTheResolutionAndSignOut() throws Exception {
        FacebookApi.setAccessToken(FacebookGraphService.TEST_TOKEN);
        FacebookLiveSettingActivity settings = Robolectric.buildActivity(FacebookLiveSettingActivity.class).setup().get();
        View rows = settings.findViewById(R.id.recycleview);
        // The name comes back from the server, so the user-info row is awaited rather than read at
        // once.
        waitFor(() -> viewWithText(rows.findViewById(R.id.live_setting_item_user_info), "Test User") != null);

        rows.findViewById(R.id.live_setting_item_video_resolution).performClick();
        // The resolution row opens a choice dialog; both the row's label and FacebookPrefs are
        // checked afterwards.
        tapTarget("480p");
        waitFor(() -> viewWithText(rows.findViewById(R.id.live_setting_item_video_resolution), "480p") != null);
        assertEquals("480p", FacebookPrefs.getInstance().getResolution());

        rows.findViewById(R.id.live_setting_item_logout).performClick();
        // pos_btn confirms the sign-out dialog; idling runs the sign-out, after which the settings
        // screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FacebookLoginManager.getInstance().isLoggedIn());
        assertTrue(settings.isFinishing());
    }

    /**
     * Builds the create screen with the token set, taps its settings button, and builds the
     * settings screen from the intent that the tap recorded.
     */
    private static FacebookLiveSettingActivity openSettingsFromTheCreateScreen() {
        FacebookApi.setAccessToken(FacebookGraphService.TEST_TOKEN);
        FacebookCreateLiveActivity screen = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();
        screen.findViewById(R.id.live_settings).performClick();
        return Robolectric.buildActivity(FacebookLiveSettingActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /**
     * Share on the settings that the create screen opens, before any live: the live video is
     * created first, then its link fetched, kept and shared.
     */
    @Test
    public void shareBeforeALiveFetchesTheLiveInfoThenItsLink() throws Exception {
        FacebookLiveSettingActivity settings = openSettingsFromTheCreateScreen();
        settings.findViewById(R.id.recycleview).findViewById(R.id.live_setting_item_share_video).performClick();
        // The share is done once a link is kept in FacebookPrefs; by then the session holds a live
        // video id.
        waitFor(() -> FacebookPrefs.getInstance().getLiveSessionLink() != null);
        FacebookLiveSession session = LiveManager.getPlatformApi();
        assertNotNull(session.getLiveVideoId());
        assertTrue(FacebookPrefs.getInstance().getLiveSessionLink().contains("/videos/"));
    }

    /** The same share with Facebook out of reach says so. */
    @Test
    public void shareBeforeALiveWithoutConnectionSaysSo() throws Exception {
        FacebookLiveSettingActivity settings = openSettingsFromTheCreateScreen();
        // The server is stopped after both screens are open, so only the share's requests fail to
        // connect.
        server.stop();
        settings.findViewById(R.id.recycleview).findViewById(R.id.live_setting_item_share_video).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast uses its own view, so its text is read from durec_toast_msg.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(settings.getString(R.string.durec_failed_to_connect_facebook), toast.getText().toString());
    }

    /**
     * Going live from the create screen on the chosen page: the screen is published to the RTMP
     * connection, the live's viewers and comments are polled while on air, and stopping ends the
     * live video and shows the result with their counts.
     */
    @Test
    @Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
            RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
    public void aLiveOnTheChosenPageGoesOnAirIsPolledAndEndsWithItsResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveTestSupport.prepareDevice();
        // A check interval of 1 keeps the viewer and comment polls frequent enough to be seen
        // within the waits.
        FacebookPrefs.getInstance().setLiveCheckInterval(1);
        FacebookApi.setAccessToken(FacebookGraphService.TEST_TOKEN);
        // The page's id from the server's answer is checked later in the live link's path.
        JSONObject page = post("/me/accounts", "name", "My Page", "category", "Gaming");
        FacebookCreateLiveActivity screen = Robolectric.buildActivity(FacebookCreateLiveActivity.class).setup().get();
        screen.findViewById(R.id.live_stream_target_container).performClick();
        tapTarget(screen.getString(R.string.durec_facebook_page));
        tapTarget("My Page");
        ((EditText) screen.findViewById(R.id.live_stream_name)).setText("My live");
        screen.findViewById(R.id.live_start_button).performClick();
        FacebookLiveStreamer live = LiveManager.getPlatformService();
        FacebookLiveSession session = LiveManager.getPlatformApi();
        // Starting the live launches an activity first; capture is allowed only once that launch
        // has been recorded.
        LiveTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LiveTestSupport.allowCapture();

        // Going on air finishes the create screen.
        LiveTestSupport.waitFor(live::isLiveOrPaused);
        assertTrue(screen.isFinishing());
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        // More than 10 video frames reaching the RTMP connection show that the screen is being
        // published.
        LiveTestSupport.waitFor(() -> rtmp.getVideoFrameCount() > 10);
        assertTrue(FacebookPrefs.getInstance().getLiveSessionLink().contains("/" + page.getString("id") + "/videos/"));

        // One comment and a viewer count of 3 are posted as Facebook's users would post them; the
        // wait below then needs both polls to have picked them up.
        post("/" + session.getLiveVideoId() + "/comments", "message", "Hello", "from", "Ann");
        post("/" + session.getLiveVideoId(), "live_views", "3");
        // The user opens the comments from the live window's button.
        LiveManager.getUiController().openComments(app);
        ViewerCountPoller viewers = LiveManager.getDataProvider();
        FacebookChatPoller comments = LiveManager.getCommentService();
        LiveTestSupport.waitFor(() -> viewers.getLastCount() == 3 && comments.getChatTotal() == 1);

        live.stopLive();
        // The server reports "VOD" once the live video has been ended. The platform service
        // turning null marks the app's side as done, after which the result screen's intent
        // carries the counts.
        LiveTestSupport.waitFor(() -> "VOD".equals(status(session.getLiveVideoId())));
        LiveTestSupport.waitFor(() -> LiveManager.getPlatformService() == null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookLiveResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(3, result.getIntExtra("watchCount", 0));
        assertEquals(1, result.getIntExtra("commentCount", 0));
    }

    @Test
    public void theResultShowsTheCountsAndPlaysTheLive() {
        // The counts 12 and 3 are passed directly. The result shows in a dialog, whose play button
        // opens the link with ACTION_VIEW.
        String link = "https://www.facebook.com/1000/videos/7/";
        FacebookLiveResultActivity.start(RuntimeEnvironment.getApplication(), link, null, 12, 3);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(FacebookLiveResultActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("12", ((TextView) dialog.findViewById(R.id.watch_count)).getText().toString());
        assertEquals("3", ((TextView) dialog.findViewById(R.id.comment_count)).getText().toString());

        dialog.findViewById(R.id.play_btn).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(link, play.getDataString());
    }

    @Test
    public void groupsAreFoundAndJoinedUnlessTheyRefuseOrAreGone() throws Exception {
        FacebookApi.setAccessToken(FacebookGraphService.TEST_TOKEN);
        // Searching "runners" matches two of these three names; Painters is not matched.
        post("/me/groups", "name", "Speedrunners", "privacy", "OPEN");
        post("/me/groups", "name", "Secret runners", "privacy", "SECRET");
        post("/me/groups", "name", "Painters", "privacy", "OPEN");
        AtomicReference<List<FacebookAccount>> found = new AtomicReference<>();
        FacebookApi.searchGroups("runners", new GroupSearch() {
            @Override
            public void onGroupsLoaded(List<FacebookAccount> groups) {
                found.set(groups);
            }
        });
        waitFor(() -> found.get() != null);
        assertEquals(2, found.get().size());

        // Results are keyed by group name. The wait needs both joins to have answered and the
        // unknown group to have been reported.
        Map<String, Boolean> joined = new ConcurrentHashMap<>();
        AtomicBoolean gone = new AtomicBoolean();
        for (FacebookAccount group : found.get()) {
            FacebookApi.joinGroup(group.id, new Join() {
                @Override
                public void onJoinResult(boolean ok, String groupId) {
                    joined.put(group.name, ok);
                }
            });
        }
        // A group id the server does not know is answered through onNotAvailable rather than
        // onJoinResult.
        FacebookApi.joinGroup("404", new Join() {
            @Override
            public void onNotAvailable() {
                gone.set(true);
            }
        });
        waitFor(() -> joined.size() == 2 && gone.get());
        // The OPEN group is joined, and the SECRET one refuses.
        assertTrue(joined.get("Speedrunners"));
        assertFalse(joined.get("Secret runners"));
    }

    @Test
    public void anInvalidTokenAsksForSignInAgain() throws Exception {
        // The server does not accept this token; the wait passes once the controller reports it
        // invalid through its listener.
        FacebookApi.setAccessToken("expired-token");
        AtomicBoolean invalid = new AtomicBoolean();
        new LiveShareController(new FacebookLiveSession()).setListener(new Listener() {
            @Override
            public void onAccessTokenInvalid() {
                invalid.set(true);
            }
        });
        waitFor(invalid::get);
    }

    private static class GroupSearch implements FacebookApi.GroupSearchCallback {
        @Override
        public void onGroupsLoaded(List<FacebookAccount> groups) {
        }

        @Override
        public void onFailed() {
        }

        @Override
        public void onCancelled() {
        }
    }

    private static class Join implements FacebookApi.JoinGroupCallback {
        @Override
        public void onJoinResult(boolean joined, String groupId) {
        }

        @Override
        public void onFailed() {
        }

        @Override
        public void onNotAvailable() {
        }

        @Override
        public void onCancelled() {
        }
    }

    /** Ignores every outcome that a test doesn't wait for. */
    private static class Listener implements LiveShareController.Listener {
        @Override
        public void onStarted() {
        }

        @Override
        public void onException(Exception error) {
        }

        @Override
        public void onAccessTokenInvalid() {
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onLackPermission() {
        }
    }
}
