/*
 * Runs the YouTube live create flow end to end under Robolectric against a local StubServer that
 * serves the backend, live and subscription routes. Setup points BackendHost.PROPERTY at that
 * server, signs in on Wi-Fi and writes a PNG cover to the live cover file. It then sets the
 * scene-change flag, which the create flow clears once the cover is applied. The main test has to
 * go through the create screen, then the settings screen, then the capture grant, in that order,
 * and checks each step in the server's broadcast JSON and on the RTMP connection. The second test
 * checks the latency presenter's rule against the saved resolution.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.activity;

import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.signIn;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.live.rtmp.client.connection.RtmpConnection;
import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManager;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveManagerTest;
import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivityTest;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.controller.YouTubeLiveController;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings.BroadcastSettings;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.recorder.RecordServiceTest;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;
import com.valravan.videorecording.stubs.server.YouTubeSubscriptionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Creating a YouTube live from its create screen: it shows the account's picture; the typed title,
 * the chosen privacy, the latency picked in its settings and the category go to the account's
 * broadcast, the cover chosen in the settings becomes its thumbnail, the screen is published to
 * the stream bound to it, the live info window counts its viewers, and ending the live completes
 * the broadcast; the latency and resolution rule of the settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MultiCastCreateLiveActivityTest.GrantedProjectionManager.class,
        RecordServiceTest.ScreenCodec.class, LiveTestSupport.MirroredScreen.class})
public class YoutubeCreateLiveActivityTest {
    // Shared by every service registered in setup; started there and stopped after each test.
    private StubServer server;
    // Holds the broadcast that the create screen builds, plus the viewers and tags the test reads
    // back.
    private YouTubeLiveService youtube;

    @Before
    public void startServices() throws Exception {
        // The services register on the server before startServer is called, and the address it
        // returns becomes BackendHost.PROPERTY, which the app's network calls use for the test.
        server = new StubServer();
        new BackendService(server);
        youtube = new YouTubeLiveService(server);
        // A live on air reads the channel's recent subscribers.
        new YouTubeSubscriptionService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        LiveTestSupport.prepareDevice();
        onWifi();
        signIn();
        // A cover chosen in the live settings (see YoutubeLiveSettingActivityTest) waits for the
        // next broadcast, on the mounted primary storage.
        StorageTestSupport.mount();
        // A 64x48 ARGB bitmap whose pixels are left unset, so only the file's presence matters;
        // PNG ignores the quality argument of 100.
        Bitmap cover = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(AppStoragePaths.ScreenRecorderPaths.getLiveVideoCoverFile())) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // While this flag is true a cover is waiting; the test later waits for it to turn false as
        // the sign that the cover was applied.
        LiveSettings.getInstance().setSceneChangeEnabled(true);
    }

    @After
    public void stopServices() {
        // The live is ended and LiveManager released before the host property is cleared and the
        // server stopped, so calls made while shutting down still reach the server.
        LiveTestSupport.endLive();
        LiveManager.release(RuntimeEnvironment.getApplication());
        LiveTestSupport.forgetCapture();
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void sendsTheTitlePrivacyAndLatencyStreamsToTheBoundStreamAndCompletesIt() throws Exception {
        // Set in LiveSettings before the create screen is built; the broadcast JSON is checked for
        // this value further down.
        LiveSettings.getInstance().setPrivacyStatus("unlisted");
        // The game category, as the create screen's category picker keeps it.
        LiveSettings.getInstance().setLanguageChannel(new MemberResponse.MemberInfo("1", "Minecraft", null));
        // The live info window is on; two viewers will watch the live.
        LiveSettings.getInstance().setLiveNotifySlideIn(true);
        // Each watch call counts one viewer, so these two calls give the "2" that the live info
        // window must show.
        youtube.watch();
        youtube.watch();
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        // Signed in, the screen shows the account's picture that the stand-in serves, a red square
        // (not the default icon, a pink disc).
        ImageView photo = activity.findViewById(R.id.live_account_photo);
        // waitFor keeps polling until the photo is a BitmapDrawable whose centre pixel passes
        // isRed, so the default icon never satisfies it.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && isRed(((BitmapDrawable) photo.getDrawable()).getBitmap()));
        // The live settings, opened from the create screen: the user picks the low latency.
        activity.findViewById(R.id.live_settings).performClick();
        // The settings screen is built from the intent the create screen fired, the same way the
        // app launches it.
        YoutubeLiveSettingActivity settingsScreen = Robolectric.buildActivity(YoutubeLiveSettingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView rows = settingsScreen.findViewById(R.id.recycleview);
        // The RecyclerView creates no rows until it is measured and laid out; without this,
        // findViewById on a row returns null.
        layOut(rows);
        rows.findViewById(R.id.live_setting_item_delay_time).performClick();
        // The latency dialog gives each option the ordinal of its LatencyType as its view id, so
        // LOW.ordinal() finds the low option.
        ShadowDialog.getLatestDialog().findViewById(LatencyPresenter.LatencyType.LOW.ordinal()).performClick();
        // Advances the main looper 300 ms so work posted by the choice runs before the rows are
        // laid out again to show the new summary.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        layOut(rows);
        TextView latency = rows.findViewById(R.id.live_setting_item_delay_time).findViewById(R.id.live_setting_item_summary);
        assertEquals(settingsScreen.getString(R.string.durec_live_latency_low), latency.getText().toString());
        // Finishing returns to the create screen, and the low latency picked here appears later in
        // the broadcast's latencyPreference.
        settingsScreen.finish();

        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("My first live");
        // Starting sets up the broadcast on the server before any capture is asked for.
        activity.findViewById(R.id.live_start_button).performClick();

        // Once the broadcast is set up, publishing starts by asking to capture the screen.
        Application app = RuntimeEnvironment.getApplication();
        // Drains the application's queue of started intents until it finds
        // DuRecordPermissionPromptActivity; any other intents started in the meantime are
        // discarded.
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (DuRecordPermissionPromptActivity.class.getName().equals(next.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        });
        // The server's own broadcast object; the same reference is polled later, so the server's
        // changes to its status show up here.
        JSONObject broadcast = youtube.getBroadcast();
        assertEquals("My first live", broadcast.getJSONObject("snippet").getString("title"));
        assertEquals("unlisted", broadcast.getJSONObject("status").getString("privacyStatus"));
        assertEquals("low", broadcast.getJSONObject("contentDetails").getString("latencyPreference"));
        // The waiting cover becomes the broadcast's thumbnail.
        waitFor(() -> !LiveSettings.getInstance().isSceneChangeEnabled());
        // The expected URL is built from the broadcast's id, so the check fails if the cover went
        // to a different broadcast or under a different name.
        assertEquals("https://i.ytimg.example/" + broadcast.getString("id") + "/custom.png", broadcast
                .getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("mediumThumbnail").getString("url"));
        BroadcastSettings settings = LiveManager.getPlatformApi();
        // The URL combines the bound stream's ingestion address with its key, which is what the
        // encoder publishes to.
        assertEquals("rtmp://a.rtmp.youtube.com/live2/test-stream-key", settings.getRtmpUrl());

        // The user allows the capture: the screen and sound go to the stream until the live ends.
        YouTubeLiveController live = LiveManager.getPlatformService();
        // Only after the capture prompt is answered can the controller go live, which is why
        // isLiveOrPaused is awaited next.
        LiveTestSupport.allowCapture();
        waitFor(live::isLiveOrPaused);
        RtmpConnection rtmp = LiveTestSupport.connection(live);
        // More than ten frames of each kind must arrive, which shows that both screen and sound
        // are flowing, not just a connection.
        waitFor(() -> rtmp.getVideoFrameCount() > 10 && rtmp.getAudioFrameCount() > 10);
        // The live info window counts the live's viewers.
        waitFor(() -> "2".contentEquals(((TextView) LiveManagerTest.windowView(app, R.id.live_audience_text)).getText()));
        // The category goes to the live's video as a tag, after the app's name.
        JSONArray tags = ReflectionHelpers.getField(youtube, "tags");
        // tags is the service's private array, read by reflection: index 0 holds the app's name
        // and index 1 the category.
        waitFor(() -> tags.length() == 2);
        assertEquals("Minecraft", tags.getString(1));
        live.stopLive();
        // Stopping must move the broadcast to "complete" and close the RTMP connection. The
        // account then gets a new "ready" broadcast, which is why the last check fetches
        // getBroadcast again instead of reusing this reference.
        waitFor(() -> "complete".equals(broadcast.optJSONObject("status").optString("lifeCycleStatus")));
        assertFalse(rtmp.isConnected());
        // The live ends once its encoders have finished: it lets go of what it listened to.
        waitFor(() -> !(boolean) ReflectionHelpers.getField(live, "isLive"));
        // The account's next broadcast waits for the next live.
        assertEquals("ready", youtube.getBroadcast().getJSONObject("status").getString("lifeCycleStatus"));
    }

    // Checks only the centre pixel: red must be above 0xB0 and green and blue below 0x60. Pure red
    // (0xFF, 0, 0) passes even after scaling or smoothing, while any colour with much green or
    // blue fails.
    private static boolean isRed(Bitmap picture) {
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        return Color.red(middle) > 0xB0 && Color.green(middle) < 0x60 && Color.blue(middle) < 0x60;
    }

    // Measures and lays out at exactly 1080x1920 so the list binds its rows; it is called again
    // after each change that should redraw a row.
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void ultraLowLatencyAndHighResolutionRefuseEachOther() {
        // The presenter reads the resolution from the LiveSettings singleton, so each
        // setResolution below changes which latency options it allows.
        LatencyPresenter presenter = new LatencyPresenter(RuntimeEnvironment.getApplication());
        int ultraLow = LatencyPresenter.LatencyType.ULTRA_LOW.ordinal();
        LiveSettings.getInstance().setResolution("1440p");
        // At 1440p the ultra-low option is disabled; at 720p it is enabled, and saving it stores
        // "ultraLow" as the live quality.
        assertTrue(!presenter.isLatencyOptionEnabled(ultraLow));
        LiveSettings.getInstance().setResolution("720p");
        assertTrue(presenter.isLatencyOptionEnabled(ultraLow));
        presenter.saveLatencyAt(ultraLow);
        assertEquals("ultraLow", LiveSettings.getInstance().getLiveQuality());
    }
}
