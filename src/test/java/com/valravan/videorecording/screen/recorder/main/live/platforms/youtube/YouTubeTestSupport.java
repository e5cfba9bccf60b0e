/*
 * Holds no state of its own: each helper changes Robolectric's shared environment, either the
 * active network or the main looper. signIn relies on waitFor to let the login's asynchronous
 * answer arrive on the main looper.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeLoginManager;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the YouTube live tests share: a Wi-Fi connection, signing in, and waiting for answers. */
public final class YouTubeTestSupport {

    /**
     * Never instantiated; only the static helpers are used.
     */
    private YouTubeTestSupport() {
    }

    /** The device is on Wi-Fi, named as a device names it, so the live starts without a warning. */
    public static void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow leaves the type's name out; the app's request headers read it.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set on the ConnectivityManager shadow, this becomes the network the app sees when it
        // asks for the active one.
        shadowOf(manager).setActiveNetworkInfo(wifi);
    }

    /** Signs in through the app's YouTube sign-in, as the live chooser does. */
    public static void signIn() throws InterruptedException {
        boolean[] signedIn = new boolean[1];
        // Success is only the onStart call; the flag is an array so the anonymous listener can set
        // it.
        YouTubeLoginManager.getInstance(RuntimeEnvironment.getApplication()).login(new StateListener() {
            @Override
            public void onStart() {
                signedIn[0] = true;
            }

            @Override
            public void onProgress(int state) {
                // Any progress report is taken as failure and fails the calling test at once, with
                // its state code.
                throw new AssertionError("sign-in failed: " + state);
            }
        });
        waitFor(() -> signedIn[0]);
    }

    /** Runs the main looper while the app's requests answer on their own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 second wall-clock deadline; each round advances main looper time by 100 ms and
        // sleeps 20 ms for the request threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only inside the loop, so a condition already true returns with no looper run
            // at all.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
