/*
 * Signs a YouTube account in and out through the shared YouTubeTestSupport helpers, against a
 * StubServer carrying both the backend and the YouTube live handlers. The first test follows the
 * signed-in account through PlatformAccountManager's LiveData and AvatarProvider, and checks that
 * a sign-out empties both. The second removes the active network and checks that login reports
 * exactly one failure, with state 1, and never signs in. The third reruns the second on a
 * simulated MIUI phone and then checks that the main looper has nothing left scheduled.
 */
package com.valravan.videorecording.screen.recorder.main.account.youtube;

import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.onWifi;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.signIn;
import static com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.YouTubeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.main.account.PlatformAccountManager;
import com.valravan.videorecording.screen.recorder.main.account.model.AccountInfo;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.rom.OverlayGuideTest;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screenrecorder.base.util.storage.StorageTestSupport;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.YouTubeLiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * YouTube sign-in through the sign-in stand-in: the backend session and the channel are saved, the
 * account shows its channel's name and picture, and signing out clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeLoginManagerTest {
    private StubServer server;

    @Before
    public void startServices() throws Exception {
        // A new server for each test; BackendService and YouTubeLiveService each register their
        // handlers on it before it starts.
        server = new StubServer();
        new BackendService(server);
        new YouTubeLiveService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
        // onWifi sets up the network state that sign-in runs under; the offline test replaces it
        // by clearing the active network.
        onWifi();
        // Signing out deletes the live cover on the primary storage: mounted, as on a device.
        StorageTestSupport.mount();
    }

    @After
    public void stopServices() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    @Test
    public void signsInShowsTheChannelAndSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YouTubeLoginManager manager = YouTubeLoginManager.getInstance(app);
        // The manager is a singleton, and each test expects it to start signed out.
        assertFalse(manager.isLoggedIn());
        signIn();
        assertTrue(manager.isLoggedIn());

        LiveData<AccountInfo> account = PlatformAccountManager.getInstance(app).getYoutubeAccount();
        // The account reaches the LiveData asynchronously, so the test waits for a non-null value.
        waitFor(() -> account.getValue() != null);
        assertEquals("Test Channel", account.getValue().getName());
        // The channel's picture, as the live platform chooser asks for it.
        String[] avatar = new String[1];
        AvatarProvider.getInstance().loadAvatar(url -> avatar[0] = url);
        waitFor(() -> avatar[0] != null);
        assertEquals("https://yt3.ggpht.example/test-channel.jpg", avatar[0]);

        // Sign-out also clears the LiveData asynchronously; the avatar URL is expected to be null
        // once it has.
        manager.logout();
        waitFor(() -> account.getValue() == null);
        assertFalse(manager.isLoggedIn());
        assertNull(AvatarProvider.getInstance().getAvatarUrl());
    }

    @Test
    public void withoutNetworkSignInOnlyFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Synchronized because the listener may be called off the test thread.
        List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
        YouTubeLoginManager.getInstance(app).login(new StateListener() {
            @Override
            public void onStart() {
                outcomes.add("signed in");
            }

            @Override
            public void onProgress(int state) {
                outcomes.add("failed " + state);
            }
        });
        // Long enough for the sign-in stand-in and the backend to answer.
        for (int i = 0; i < 50; i++) {
            // Each of the 50 rounds advances the paused looper's clock by 100 ms and sleeps 20 ms
            // of real time, giving 5 s of looper time and at least 1 s of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // An exact list: a late sign-in, a second failure or no callback at all each fail this
        // check.
        assertEquals(Collections.singletonList("failed 1"), outcomes);
        assertFalse(YouTubeLoginManager.getInstance(app).isLoggedIn());
    }

    /**
     * On a MIUI phone, as its build.prop tells, the failure's toast is the app's own: sign-in
     * still only fails, and the toast's turn ends with nothing left waiting on the main thread.
     */
    @Test
    public void onMiuiWithoutNetworkSignInOnlyFails() throws Exception {
        // miuiPhone returns the action that puts the device back; the finally runs it even when an
        // assertion fails, so later tests do not see a MIUI build.
        Runnable phoneBack = OverlayGuideTest.miuiPhone();
        try {
            withoutNetworkSignInOnlyFails();
            // Advances 10 s of looper time so that the toast's delayed work runs out.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            // Duration.ZERO means no task remains scheduled on the main looper.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        } finally {
            phoneBack.run();
        }
    }
}
