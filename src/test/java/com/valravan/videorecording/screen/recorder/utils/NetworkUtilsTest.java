/*
 * Feeds Robolectric's ConnectivityManager a sequence of active networks (Wi-Fi, mobile, mobile
 * still connecting, and none) and checks how NetworkUtils classifies each one.
 */
package com.valravan.videorecording.screen.recorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network kinds that the live and player screens branch on: 1 Wi-Fi, 4 mobile, -1 none. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void kindFollowsTheActiveNetworkAndConnectingCountsOnlyWhenAllowed() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The arguments are the detailed state, the network type, subtype 0, available, and the
        // coarse state; the active network is replaced before each group of checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, NetworkUtils.getNetworkKind(context));
        assertTrue(NetworkUtils.isWifi(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(4, NetworkUtils.getNetworkType(context));
        assertFalse(NetworkUtils.isWifi(context));

        // A network that is still connecting gives kind -1, the same as no network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals(-1, NetworkUtils.getNetworkKind(context));
        // The boolean decides whether a connecting network counts: with true it doesn't, with
        // false it does.
        assertFalse(NetworkUtils.isNetworkAvailable(context, true));
        assertTrue(NetworkUtils.isNetworkAvailable(context, false));

        // With no active network, nothing counts as connected or available, whatever the flag.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkConnected(context));
        assertFalse(NetworkUtils.isNetworkAvailable(context, false));
    }
}
