/*
 * Before each test, setup starts a local notify server, points BackendHost's property at it,
 * serves one PNG from a loopback HttpServer under a path named after notifyId, and opens a socket
 * that never answers. It then pushes three items: one whose image is served, one whose image path
 * has no handler, and one whose image host is the silent socket. The main test starts the library
 * and waits for a notification. It then waits until both failing downloads are stored with an
 * error status, and checks that only the good item was notified and that its push screen works.
 * Teardown clears the property and shuts all three servers.
 */
package com.daldato.notify.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.daldato.library.notify.AppContext;
import com.daldato.library.notify.download.DownloadTask;
import com.daldato.library.notify.items.NotifyItemStore;
import com.daldato.notify.ui.view.NotifySimplePushActivity;
import com.sun.net.httpserver.HttpServer;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.NotifyService;
import com.valravan.videorecording.stubs.server.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A pushed item: posted to the notify server's stand-in, fetched by the app, its image downloaded
 * from where the item says, a notification posted, and the push screen opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyUiTest {

    private StubServer stub;
    private HttpServer images;
    private ServerSocket silent;
    private String base;
    /**
     * nanoTime makes the id, and with it the image path, differ between test instances.
     */
    private final String notifyId = "n" + System.nanoTime();

    @Before
    public void startServers() throws Exception {
        stub = new StubServer();
        new NotifyService(stub);
        // The property is set before the first push, whose URL goes through BackendHost.rewrite.
        System.setProperty(BackendHost.PROPERTY, stub.startServer());

        // Port 0 lets the system pick a free port, which base then reads back from the bound
        // address.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + images.getAddress().getPort();
        // This is a real 40×20 PNG, so the push screen can turn it into the image background
        // asserted later.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Only this path has a handler, so the lost item's /lost.png gets HttpServer's 404, and
        // its download fails on the non-200 status.
        images.createContext("/" + notifyId + ".png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        images.start();

        // The display part's notfdialog type and its button text "Open" are what the push screen's
        // button assertions check.
        push("{\"id\":\"" + notifyId + "\",\"title\":\"New brush\",\"text\":\"Try it\","
                + "\"action\":\"https://example.org/brush\",\"image\":\"" + base + "/" + notifyId + ".png\","
                + "\"display\":{\"type\":\"notfdialog\",\"button\":{\"text\":\"Open\",\"textColor\":\"ff0000ff\"}}}");
        // This item's image is missing on its server.
        push("{\"id\":\"" + notifyId + "-lost\",\"title\":\"Lost\",\"image\":\"" + base + "/lost.png\"}");
        // This item's image server takes the connection and never answers.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The socket's backlog accepts the connection but nothing reads it, so this item's
        // download waits until the 15-second read timeout fails it.
        push("{\"id\":\"" + notifyId + "-stalled\",\"title\":\"Stalled\",\"image\":\"" + stalledUrl() + "\"}");
    }

    private String stalledUrl() {
        return "http://127.0.0.1:" + silent.getLocalPort() + "/stalled.png";
    }

    /**
     * Posts one item as JSON to the rewritten items URL, and fails setup unless the server answers
     * 200.
     */
    private static void push(String item) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(
                BackendHost.rewrite("https://notify-api.example/items")).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(item.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @After
    public void stopServers() throws Exception {
        // Cleared so that later tests in the same JVM do not use this test's stopped server.
        System.clearProperty(BackendHost.PROPERTY);
        stub.stop();
        images.stop(0);
        silent.close();
    }

    /** Configures the notify library as the app does. */
    private static AppContext.Config appConfig() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.Config config = new AppContext.Config();
        config.url = "https://notify-api.example/get";
        config.context = app;
        config.packageName = app.getPackageName();
        config.env = "prod";
        return config;
    }

    @Test
    public void pushedItemIsNotifiedAndOpensThePushScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotifyUi.init(appConfig());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Polls every 100 ms for up to 10 s and keeps the first notification posted.
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(100);
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            notification = posted.isEmpty() ? null : posted.get(0);
        }
        assertNotNull("no notification posted", notification);
        DownloadTask lost = null;
        DownloadTask stalled = null;
        // Up to 250 polls of 100 ms, 25 s in all, leave room for the stalled download's 15-second
        // read timeout; items are looked up by their image URL.
        for (int i = 0; i < 250 && (lost == null || lost.status != DownloadTask.STATUS_ERROR
                || stalled == null || stalled.status != DownloadTask.STATUS_ERROR); i++) {
            Thread.sleep(100);
            lost = NotifyItemStore.loadItem(base + "/lost.png");
            stalled = NotifyItemStore.loadItem(stalledUrl());
        }
        assertEquals(DownloadTask.STATUS_ERROR, lost.status);
        assertEquals(DownloadTask.STATUS_ERROR, stalled.status);
        // This is checked after both failures are stored, so a notification posted for a failed
        // item would show up here.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("New brush", shadowOf(notification).getContentTitle().toString());

        // The saved intent is the one the notification's PendingIntent wraps; its extra names the
        // item to show.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(notifyId, opened.getStringExtra("extra_notify_id"));
        ActivityController<NotifySimplePushActivity> controller =
                Robolectric.buildActivity(NotifySimplePushActivity.class, opened).setup();
        NotifySimplePushActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // A background on the image view shows that the downloaded PNG reached the screen.
        assertNotNull(activity.findViewById(R.id.push_image).getBackground());
        Button ok = (Button) activity.findViewById(R.id.btn_ok);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("Open", ok.getText().toString());

        // Clicking the button opens the item's action URL with ACTION_VIEW and finishes the
        // screen.
        ok.performClick();
        Intent action = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, action.getAction());
        assertEquals(Uri.parse("https://example.org/brush"), action.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushScreenClosesWithoutAStoredItem() {
        // Only AppContext is set up, so no items are fetched; the screen must close both with no
        // id extra and with an id that has no stored item.
        AppContext.init(appConfig());
        assertTrue(Robolectric.buildActivity(NotifySimplePushActivity.class, new Intent()).setup().get().isFinishing());
        Intent unknown = new Intent().putExtra("extra_notify_id", "unknown");
        assertTrue(Robolectric.buildActivity(NotifySimplePushActivity.class, unknown).setup().get().isFinishing());
    }
}
