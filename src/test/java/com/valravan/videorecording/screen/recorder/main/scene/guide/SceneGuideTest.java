/*
 * Checks scene guides end to end. Before the application starts, static caches are cleared, a
 * StubServer with a NotifyService is started, and BackendHost.PROPERTY points the app at it. The
 * guide list for one category is then posted to the data endpoint. In the test, usage access is
 * allowed, the test waits until the list is stored, and a foreground event for the listed package
 * is added. It then waits until the guide is marked shown and reads the notification's title.
 * waitFor advances the main looper clock so the checker's polling runs, and leaves real time for
 * background work.
 */
package com.valravan.videorecording.screen.recorder.main.scene.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.valravan.videorecording.screen.recorder.utils.checker.ForegroundAppChecker;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.NotifyService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Scene guides: the guide list arrives through the data pipe when the app starts; when a listed
 * game comes to the front, the game guide is shown once, as a heads-up window and a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneGuideTest {

    private static StubServer server;

    /** Before the application starts: the data service holds the guide list for its category. */
    @BeforeClass
    public static void postGuides() throws Exception {
        // The guide store and the checker live as long as the process: ones made in an earlier
        // test hold that test's context and closed database.
        ReflectionHelpers.setStaticField(SceneGuideDatabase.class, "dbHelper", null);
        // The checker is a process-wide instance; one made in an earlier test would still hold
        // that test's context.
        ReflectionHelpers.setStaticField(ForegroundAppChecker.class, "instance", null);
        server = new StubServer();
        new NotifyService(server);
        String url = server.startServer();
        // Set as a system property before any application code runs, so the app's backend requests
        // in this test go to the stub server.
        System.setProperty(BackendHost.PROPERTY, url);
        // The category is passed as cate; the app's own request for that category is what receives
        // this list.
        HttpURLConnection post = (HttpURLConnection) new URL(url
                + "/service.example/api/data?cate=58478359e4b003bda6f1696b").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            // The body enables pkg and not cls, and lists one game package with no class names.
            out.write(("{\"config\":{\"pkgEnable\":true,\"clsEnable\":false},"
                    + "\"data\":{\"game\":{\"pkg\":[\"com.example.game\"],\"cls\":[]}}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The list must be stored on the server before the application starts and requests it,
        // which is why this runs in @BeforeClass.
        assertEquals(200, post.getResponseCode());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so later tests do not send requests to a stopped server.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void gameInFrontShowsTheGameGuideOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No bubble is shown: one left by an earlier test would hold the guide back.
        FloatingWindowManager.getInstance(app).release();
        // The usage stats op is allowed so the checker is permitted to read usage events.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The list the app started with is stored before the game comes to the front.
        waitFor(() -> SceneGuideDatabase.queryGuides("pkg=?", new String[]{"com.example.game"}, null) != null);
        // The event is placed a second in the past, so it already exists when the checker next
        // queries usage events.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                "com.example.game", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        // The checker polls every two seconds.
        waitFor(() -> AppPrefs.isSwitchGuideShown("game"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The guide's notification is taken as the first one posted. The expected title is the
        // game guide string formatted with the app name.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.durec_scene_guide_type_game, app.getString(R.string.app_name)),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the main looper clock 2 s, one checker polling period, and then sleeps
        // 50 ms so the HTTP and database threads can progress. After 10 s of real time the loop
        // stops, and the final assert reports the timeout as a failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
