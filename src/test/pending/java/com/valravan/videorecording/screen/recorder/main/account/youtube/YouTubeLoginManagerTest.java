package com.valravan.videorecording.screen.recorder.main.account.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.account.AccountManager2;
import com.valravan.videorecording.screen.recorder.main.account.model.AccountInfo;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * YouTube sign-in through the sign-in stand-in: the backend session and the channel are saved, the
 * account shows its channel's name and picture, and signing out clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeLoginManagerTest {
    private StubServer server;

    @Before
    public void startServices() throws Exception {
        server = new StubServer();
        new BackendService(server);
        new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopServices() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void signsInShowsTheChannelAndSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YouTubeLoginManager manager = YouTubeLoginManager.getInstance(app);
        assertFalse(manager.isSignedOut());
        boolean[] started = new boolean[1];
        manager.login(new StateListener() {
            @Override
            public void onStart() {
                started[0] = true;
            }

            @Override
            public void onProgress(int state) {
                throw new AssertionError("sign-in failed: " + state);
            }
        });
        waitFor(() -> started[0]);
        // isSignedOut is true while a usable session exists.
        assertTrue(manager.isSignedOut());

        LiveData<AccountInfo> account = AccountManager2.getInstance(app).getYoutubeAccount();
        waitFor(() -> account.getValue() != null);
        assertEquals("Test Channel", account.getValue().getName());

        manager.logout();
        waitFor(() -> account.getValue() == null);
        assertFalse(manager.isSignedOut());
        assertNull(AvatarProvider.getInstance().getAvatarUrl());
    }
}
