/*
 * Class setup makes an 8x8 PNG, starts a stub server with a notify service and points the backend
 * host at it. It then posts one promotion entry, all before the test's application loads its data
 * pipe. The test waits for the pipe to hold the data, opens the home screen and expects it to
 * start DialogActivity and record one showing, then checks the image's width in the dialog.
 * Opening home again must start no dialog and leave the count at one.
 */
package com.valravan.videorecording.screen.recorder.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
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
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The home page's promotion dialog: an entry of the data pipe open to all users is shown over the
 * home screen once its image is loaded, as wide as its card, and not again on the same day.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageDialogTest {

    private static StubServer server;

    /** Before the application starts: the data service holds one promotion for every user. */
    @BeforeClass
    public static void postPromotion() throws Exception {
        // A real file gives the entry a loadable image URI, since the dialog is shown only once
        // its image is loaded; deleteOnExit removes it when the JVM ends.
        File image = File.createTempFile("promotion", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        server = new StubServer();
        new NotifyService(server);
        String url = server.startServer();
        System.setProperty(BackendHost.PROPERTY, url);
        // The posted JSON holds one entry whose action jumps to this app's HomeActivity; the
        // category in the query string is passed as given.
        HttpURLConnection post = (HttpURLConnection) new URL(url
                + "/service.example/api/data?cate=5ab4c2a084aed80b6b76b607").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("[{\"imageUrl\":\"" + image.toURI() + "\",\"showTimes\":2,\"target\":3,\"action\":"
                    + "{\"jump\":{\"package\":\"com.screenshot.REC.screen.recorder.free.durecorder\","
                    + "\"className\":\"" + HomeActivity.class.getName() + "\"}}}]")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A 200 confirms the stub accepted the entry before any test runs.
        assertEquals(200, post.getResponseCode());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void promotionShowsOverHomeOnceADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Polled until the data pipe has fetched the posted entry from the stub server.
        waitFor(() -> DataPipeManager.getInstance().getPipeData(21) != null);

        // A user past the welcome pages.
        AppPrefs.hideWindow();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A one-element array lets the lambda hand the matched intent out; each poll takes one
        // started activity, so others are skipped until DialogActivity appears.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && DialogActivity.class.getName().equals(next[0].getComponent().getClassName()));
        // One showing is recorded for the channel as soon as the dialog starts.
        assertEquals(1, HomePageRecord.getShowTimes("defaultChannelId"));
        // The dialog's card is as wide as its layout gives it, though its window wraps it.
        Robolectric.buildActivity(DialogActivity.class, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View image = ShadowDialog.getLatestDialog().findViewById(R.id.home_page_activity_image);
        // 280 dp converted to pixels with the screen density: 280 at density 1.0, 560 at 2.0.
        assertEquals(Math.round(280 * app.getResources().getDisplayMetrics().density), image.getWidth());

        // The same day, the home screen opens without it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // No event signals that the dialog stays away, so the looper is advanced ten times by 100
        // ms, with short real sleeps for background threads, before the check.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Drains every activity started so far; none may be DialogActivity.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(!DialogActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertEquals(1, HomePageRecord.getShowTimes("defaultChannelId"));
    }

    /**
     * Polls for up to 10 seconds of wall time, advancing the main looper 100 ms per round so
     * posted and delayed work runs; the assertion fails once the deadline passes with the
     * condition still false.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
