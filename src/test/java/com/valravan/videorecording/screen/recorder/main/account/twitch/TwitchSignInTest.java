/*
 * Runs a Twitch sign-in against a local StubServer carrying TwitchService handlers, then fetches
 * the avatar and signs out. Each test gets its own server, whose address goes into the BackendHost
 * system property before the test and is cleared after it. The login call starts
 * TwitchLoginActivity, and the test builds that activity from the recorded intent. It then reads
 * the redirect the sign-in page answers with and feeds it to the WebView's client as a page start.
 * waitFor is the polling helper for answers delivered on the main looper.
 */
package com.valravan.videorecording.screen.recorder.main.account.twitch;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.message.StateListener;
import com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request.LiveConfig;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.stubs.server.StubServer;
import com.valravan.videorecording.stubs.server.TwitchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitchSignInTest {
    private StubServer server;

    @Before
    public void startTwitch() throws Exception {
        server = new StubServer();
        // TwitchService registers its handlers on the server when constructed; the reference is
        // not kept.
        new TwitchService(server);
        // startServer returns the address that the app reads from BackendHost.PROPERTY, so this
        // test's requests go to this server.
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopTwitch() {
        // The property is cleared so that a later test does not inherit this server's address.
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /**
     * A login opens the sign-in page; the page the stand-in sends it on to carries the test token,
     * which the login screen keeps. The profile's avatar is then fetched with it, and a sign-out
     * forgets the account.
     */
    @Test
    public void signInKeepsTheTokenShowsTheAvatarAndSignOutForgetsIt() throws Exception {
        AtomicBoolean signedIn = new AtomicBoolean();
        TwitchAccountManager.getInstance().login(new StateListener() {
            @Override
            public void onStart() {
                signedIn.set(true);
            }

            @Override
            public void onProgress(int code) {
            }
        });
        // login is expected to start the sign-in screen; the shadow application records that
        // intent instead of launching it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TwitchLoginActivity activity = Robolectric.buildActivity(TwitchLoginActivity.class, started).setup().get();
        ViewGroup webViewLayout = activity.findViewById(R.id.durec_twitch_webview_layout);
        // The WebView is taken as the layout's last child.
        WebView webView = (WebView) webViewLayout.getChildAt(webViewLayout.getChildCount() - 1);

        // The WebView of the host loads nothing, so the page's answer is read here and handed on
        // as the WebView would.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header of the sign-in page's answer can be
        // read here.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);

        // onStart is what marks the sign-in as done; onProgress is left empty above.
        assertTrue(signedIn.get());
        assertTrue(activity.isFinishing());
        assertTrue(TwitchAccountManager.getInstance().isLoggedIn());
        assertEquals(TwitchService.TEST_TOKEN, TwitchTokenUtils.getAccessToken());

        AtomicReference<String> avatar = new AtomicReference<>();
        TwitchAvatarProvider.getInstance(new LiveConfig()).loadAvatar(avatar::set);
        // The avatar arrives asynchronously through the callback, so the test polls for it.
        waitFor(() -> avatar.get() != null);
        assertEquals("https://static.twitch.example/user/" + TwitchService.TEST_LOGIN + ".png", avatar.get());

        TwitchAccountManager.getInstance().logout(true);
        assertFalse(TwitchAccountManager.getInstance().isLoggedIn());
    }

    /** Runs the main looper, where Volley hands its answers over, until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idling plus a 20 ms sleep, about 10 s of real time, and stops
        // early once the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
