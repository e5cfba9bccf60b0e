/*
 * Runs the Wi-Fi transfer screen under Robolectric with a faked Wi-Fi connection and DHCP address,
 * then talks to the server it starts over real HTTP on the loopback address. A recording is
 * written into the recorder folder, and a second file one level above the served root. The test
 * reads the base URL from the screen's text view and fetches the index page, a script asset, a
 * whole file, a byte range, a range past the end and a path that climbs out of the root. It then
 * moves the address with a connectivity broadcast, and finally destroys the activity to check that
 * the server stops answering. The get helper opens one connection per request, asserts its status
 * and returns the body.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Wi-Fi transfer: on Wi-Fi the screen starts the server on the device's address (127.0.0.1 here),
 * shows it, and a browser gets the page listing the recordings and downloads them through it.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiTransActivityTest {

    /** Shared storage is mounted, as on a device; the app keeps its recordings there. */
    @Before
    public void mountStorage() {
        StorageTestSupport.mount();
    }

    /**
     * The steps depend on each other: the files and network state must exist before setup(), and
     * the address change must come before teardown.
     */
    @Test
    public void onWifiTheScreenServesThePageAndTheRecordingsUntilItCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permissions are in place from its first
        // lifecycle call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(AppStoragePaths.RecorderRootPaths.getRecorderDir());
        // mkdirs returns false when the folder already exists, so isDirectory is checked first.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        byte[] video = "the bytes of a recording, served as they are".getBytes(StandardCharsets.UTF_8);
        // The page link and the downloads below expect exactly this name and these 44 bytes.
        write(new File(dir, "holiday.mp4"), video);
        // A file beside the served folder, which no request may reach.
        File root = new File(AppStoragePaths.WebServicePaths.getWebServiceRootDir());
        // Requested below as base + "/../secret.mp4", which must be refused with 403.
        write(new File(root.getParentFile(), "secret.mp4"), video);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments to newInstance are the detailed state, the type TYPE_WIFI, subtype 0,
        // available true and the connected state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1, lowest byte first
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        // setup() drives the activity through create, start and resume, so the server is running
        // once it returns.
        ActivityController<WiFiTransActivity> controller = Robolectric.buildActivity(WiFiTransActivity.class).setup();
        String base = ((TextView) controller.get().findViewById(R.id.wifi_trans_ipadress)).getText().toString();
        // The expected text takes its port from the TransferServer singleton, so the test does not
        // depend on which port the server bound.
        assertEquals("http://127.0.0.1:" + TransferServer.getInstance().getPort(), base);

        String page = new String(get(base + "/", null, 200), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("href=\"" + base + "/ScreenRecoder/holiday.mp4\""));
        assertTrue(page.contains(base + "/webservice_asset/script.js"));
        assertTrue(get(base + "/webservice_asset/script.js", null, 200).length > 0);

        assertArrayEquals(video, get(base + "/ScreenRecoder/holiday.mp4", null, 200));
        // A recording past 2 GB (a sparse file here) is sent with its length, not in chunks.
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "long.mp4"), "rw")) {
            // 1L << 31 is 2,147,483,648; adding the 44 bytes of video gives 2,147,483,692, which
            // is past Integer.MAX_VALUE, so the length header must be computed as a long.
            big.setLength((1L << 31) + video.length);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/ScreenRecoder/long.mp4").openConnection();
        // Only the headers are read, so the 2 GB body is never transferred before disconnect.
        assertEquals((1L << 31) + video.length, connection.getHeaderFieldLong("Content-Length", -1));
        assertNull(connection.getHeaderField("Transfer-Encoding"));
        connection.disconnect();
        // "bytes=4-9" is inclusive, so six bytes are expected, and copyOfRange's end of 10 is
        // exclusive. The next request starts at 44, one past the last byte (43), and expects 416.
        assertArrayEquals(Arrays.copyOfRange(video, 4, 10), get(base + "/ScreenRecoder/holiday.mp4", "bytes=4-9", 206));
        get(base + "/ScreenRecoder/holiday.mp4", "bytes=" + video.length + "-", 416);
        get(base + "/../secret.mp4", null, 403);

        // The Wi-Fi comes back with another address: the server moves there and shows it.
        dhcp.ipAddress = 0x0200007f; // 127.0.0.2
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // The broadcast reaches the screen's receiver only when the main looper runs, so idle()
        // comes before the text is read again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        base = ((TextView) controller.get().findViewById(R.id.wifi_trans_ipadress)).getText().toString();
        assertEquals("http://127.0.0.2:" + TransferServer.getInstance().getPort(), base);
        assertTrue(get(base + "/", null, 200).length > 0);

        // The server must shut down by destroy, so the next request cannot connect and throws
        // IOException.
        controller.pause().stop().destroy();
        try {
            get(base + "/", null, 200);
            // fail throws an AssertionError, which the IOException catch does not swallow.
            fail("the server still answers after the screen closed");
        } catch (IOException expected) {
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The body of a GET, after checking its status. */
    private static byte[] get(String url, String range, int status) throws IOException {
        // A new connection per call, so no state carries over between requests.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // getResponseCode sends the request; the URL serves as the assertion message.
        assertEquals(url, status, connection.getResponseCode());
        // For a status of 400 or above getInputStream throws, so the error stream is read instead;
        // it can be null when there is no body, which the loop guards against.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
