/*
 * Checks the app's update offer end to end against a local StubServer. Before any test, the class
 * resets the update manager's singleton, starts the server with a NotifyService, points
 * BackendHost at it through a system property, and posts a version-97 record to one data category.
 * After all tests it clears the property and stops the server. The test waits for the pipe data,
 * runs the splash and home activities, and clicks the settings Update row twice. Between steps,
 * startedDialogs drains the started-activity queue, so each count covers only the latest step.
 */
package com.valravan.videorecording.screen.recorder.main.update;

import static com.valravan.videorecording.screen.recorder.main.settings.SettingsTestSupport.rowTitled;
import static com.valravan.videorecording.screen.recorder.main.settings.SettingsTestSupport.showSettings;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.call;
import static com.valravan.videorecording.screen.recorder.main.videos.OnlineVideosTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.SplashActivity;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.HomeActivity;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.DialogActivity;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.NotifyService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The update check: a newer version on the data pipe reaches the app through the category it
 * registers at its start; the start offers the update, and so does the settings' Update row,
 * which says the app is up to date once that version is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppVersionUpdateManagerTest {

    /**
     * Static because the class-level setup and teardown both use it, so it lives across the
     * class's tests.
     */
    private static StubServer server;

    /** Before the application starts: the data service's update category holds version 97. */
    @BeforeClass
    public static void postNewerVersion() throws Exception {
        // The manager is a singleton: forget what an earlier test's app parsed.
        ReflectionHelpers.setStaticField(AppVersionUpdateManager.class, "sInstance", null);
        // The NotifyService is built on this server and its reference is dropped; only the server
        // is kept so it can be stopped.
        server = new StubServer();
        new NotifyService(server);
        String url = server.startServer();
        // The app's requests go to this server's URL for as long as the property stays set;
        // stopServer clears it.
        System.setProperty(BackendHost.PROPERTY, url);
        // The record's version_code of 97 is the value the test later installs as the package's
        // versionCode to switch the offer off.
        call("POST", url + "/service.example/api/data?cate=5865fe5ee4b003bda6f16a90",
                "{\"version_code\":97,\"version\":\"1.7.2.4\",\"update_text\":\"New\",\"update_forced\":false,"
                        + "\"download_url\":\"https://play.google.com/store/apps/details?id=x\"}");
    }

    @AfterClass
    public static void stopServer() {
        // Cleared before the server stops, so later test classes in the same JVM don't pick up
        // this URL.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void aNewerVersionIsOfferedAtTheStartAndFromTheUpdateRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Polls the main looper up to 200 times, 25 ms apart (about 5 s), until pipe data under
        // key 2 is present. On timeout it carries on, and the later assertions fail.
        waitFor(() -> DataPipeManager.getInstance().getPipeData(2) != null);

        // A user past the welcome pages starts the app: the splash checks, home offers it.
        AppPrefs.hideWindow();
        // setup() runs the splash through resume, and the 5 s idle that follows lets its delayed
        // main-thread work run.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The check reads the pipe's data on a pool worker, well before home opens on a device.
        waitFor(() -> (int) ReflectionHelpers.getField(AppVersionUpdateManager.getInstance(), "versionCode") != 0);
        // Home is built only after versionCode is non-zero, so the manager already knows of
        // version 97 when home decides whether to offer it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Exactly one DialogActivity start counts as the offer, and startedDialogs also clears the
        // splash's other starts from the queue.
        assertEquals(1, startedDialogs(app));

        // A bare FragmentActivity hosts the settings list, so no other screen's starts mix into
        // the counts.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = showSettings(activity);
        rowTitled(list, activity.getString(R.string.durec_update)).performClick();
        // The row's click offers the update in the same way, again as one dialog.
        assertEquals(1, startedDialogs(app));

        // Once version 97 is installed, the row says the app is up to date.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 97;
        // The same row is clicked again, now with the installed versionCode equal to the offered
        // 97.
        rowTitled(list, activity.getString(R.string.durec_update)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog this time; the answer comes as a toast instead.
        assertEquals(0, startedDialogs(app));
        // The toast has a custom view, and its text is read from the durec_toast_msg view inside
        // it.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(activity.getString(R.string.durec_update_latest), toast.getText().toString());
    }

    /** How many dialog screens the app started since the last look. */
    private static int startedDialogs(Application app) throws InterruptedException {
        // Idles first, so starts posted to the main looper are in the queue before it is drained.
        shadowOf(Looper.getMainLooper()).idle();
        int dialogs = 0;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // the next call counts only newer starts.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Only DialogActivity starts are counted; other intents are taken off the queue and
            // dropped.
            if (DialogActivity.class.getName().equals(started.getComponent().getClassName())) {
                dialogs++;
            }
        }
        return dialogs;
    }
}
