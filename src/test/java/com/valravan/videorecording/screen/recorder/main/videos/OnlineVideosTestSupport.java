/*
 * Three static helpers for tests. call sends an HTTP request to a test server and returns the
 * body. onWifi makes the shadow ConnectivityManager report a connected Wi-Fi network. waitFor
 * idles the main looper until a condition holds or about five seconds pass.
 */
package com.valravan.videorecording.screen.recorder.main.videos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the online video tests share: calls to the stand-in server, and waiting for answers. */
public final class OnlineVideosTestSupport {

    private OnlineVideosTestSupport() {
    }

    /** A call to the stand-in server, made as the app's own requests make it; gives the body. */
    public static String call(String method, String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The same fixed bearer token goes on every call, whatever the method.
        connection.setRequestProperty("Authorization", "Bearer test-youtube-token");
        // A null json sends no body and no Content-Type header, as for a GET.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or above reads the error stream instead, so the caller gets the server's
        // error body rather than an IOException from getInputStream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            // The whole body is read and decoded as UTF-8; only the stream is closed, and the
            // connection is not disconnected.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The device is on Wi-Fi, where videos open without the mobile-data warning. */
    public static void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is TYPE_WIFI with subtype 0, available, in state CONNECTED.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds: the app's answers arrive on it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s. On timeout it returns quietly and leaves the
        // failure to the caller's next assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle after the condition holds runs anything posted together with the awaited
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
