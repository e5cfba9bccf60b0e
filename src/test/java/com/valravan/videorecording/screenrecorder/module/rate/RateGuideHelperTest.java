/*
 * Checks when the rating prompt is offered: once per day while the store app is installed, never
 * again after the user has rated, and never without the store. It also checks that a feature
 * config turning Twitch live off leaves the prompt offered. One stub server, started for the whole
 * class, serves the feature config the data pipe fetches. Each test installs the store package
 * before it runs.
 */
package com.valravan.videorecording.screenrecorder.module.rate;

import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.call;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.live.common.ui.select.LiveSelectLauncher;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowTest;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.NotifyService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RateGuideHelperTest {
    /**
     * These fields are static because the server lives for the whole class. configUrl is where a
     * test posts the config the stub will return.
     */
    private static StubServer server;
    private static String configUrl;
    private Application app;

    /** Before the application starts: the data pipe's service, which answers the feature config posted to it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        new NotifyService(server);
        String url = server.startServer();
        System.setProperty(BackendHost.PROPERTY, url);
        // The cate value is passed through as given; tests only post to this address.
        configUrl = url + "/service.example/api/data?cate=5996831784aed80b6b76b473";
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Before
    public void installStore() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Registers the Play Store package, which showIfEligible needs. noPromptWithoutTheStore
        // deletes it to check the opposite case.
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    @Test
    public void promptOpensOncePerDayAndRatingStoresTheAnswer() {
        assertTrue(RateGuideHelper.showIfEligible(app));
        // Not twice on one day.
        assertFalse(RateGuideHelper.showIfEligible(app));
        // The prompt activity is started from the main looper after a delay, so 500 ms of virtual
        // time is run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRateActivity.class.getName(), started.getComponent().getClassName());

        DuRateActivity activity = Robolectric.buildActivity(DuRateActivity.class, started).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.durec_rate_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping rate opens the store page for this app's own package and finishes the activity,
        // which also records the rating.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
        // Rated: the prompt never comes back, even on another day.
        AppPrefs.setLastSyncTime(0);
        assertFalse(RateGuideHelper.showIfEligible(app));
    }

    @Test
    public void noPromptWithoutTheStore() {
        shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        assertFalse(RateGuideHelper.showIfEligible(app));
    }

    /** Twitch live turned off by the feature config closes the chooser's Twitch entry, not the prompt. */
    @Test
    public void twitchLiveOffKeepsThePrompt() throws Exception {
        // Rating on and Twitch live off; the other switches keep their defaults for the tests after this one.
        call("POST", configUrl, "{\"RateEnabled\":true,\"TwitchLiveEnabled\":false,\"YouTubeLiveEnabled\":true,"
                + "\"RecomRecedEnabled\":true,\"YouTubeTagEnable\":true,\"LiveCommentEnable\":true,"
                + "\"LiveCheckSubscribeNumber\":true,\"LiveVideoFeedEnable\":true}");
        // registerPipes fetches the posted config. The wait ends once the config has turned
        // isRecordEnabledAlt off. Posting an empty body afterwards replaces the stored config, so
        // later fetches do not get this one.
        DataPipeManager.getInstance().registerPipes();
        waitFor(() -> !AppPrefs.isRecordEnabledAlt());
        call("POST", configUrl, "");
        // Grants every permission listed in the app's own PackageInfo.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppPrefs.setLiveGuidePending(false);
        LiveSelectLauncher.show(app, "window");
        shadowOf(Looper.getMainLooper()).idle();
        // windowWith finds the floating window that holds the Twitch entry. With Twitch live off,
        // tapping that entry shows a toast naming Twitch as disabled; closing the chooser then
        // leaves the prompt check below unaffected.
        View chooser = FloatingWindowTest.windowWith(R.id.durec_live_platform_twitch);
        chooser.findViewById(R.id.durec_live_platform_twitch).performClick();
        chooser.findViewById(R.id.dialog_close).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(app.getString(R.string.durec_live_disabled, app.getString(R.string.durec_common_twitch)),
                toast.getText().toString());

        assertTrue(RateGuideHelper.showIfEligible(app));
        // The app's preferences outlast this test: the next test's prompt falls on another day.
        AppPrefs.setLastSyncTime(0);
        // Restores the switch the config turned off, so later tests see it on.
        AppPrefs.setRecordEnabledAlt(true);
    }
}
