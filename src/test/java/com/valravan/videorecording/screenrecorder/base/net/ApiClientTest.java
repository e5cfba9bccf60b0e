/*
 * Checks the app's network layer against an in-process BackendService that runs behind a
 * StubServer. It covers a synchronous login call and listener-based requests that are run through
 * the run helper. The session value from the login is stored with LiveToolsPrefs.setSsudb, and the
 * later requests depend on it. Those requests apply for VIP, read member stats, and check that the
 * level changes only after the backend grants VIP. A second test stores an unknown session and
 * expects the request to fail with the listener's message.
 */
package com.valravan.videorecording.screenrecorder.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valravan.videorecording.screen.recorder.main.live.common.LiveTestSupport;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screenrecorder.donate.PaypalAccountResponse;
import com.valravan.videorecording.screenrecorder.donate.PaypalPayResponse;
import com.valravan.videorecording.screenrecorder.member.MemberStatsResponse;
import com.valravan.videorecording.screenrecorder.network.api.UserApi;
import com.valravan.videorecording.screenrecorder.online.net.api.request.donate.TagRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.request.vportal.ShareDetailsRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.request.vportal.ShareVideoRequest;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;
import com.valravan.videorecording.screenrecorder.request.base.BaseRequest;
import com.valravan.videorecording.stubs.server.BackendService;
import com.valravan.videorecording.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private StubServer server;
    /**
     * BackendService wraps the same server and keeps its state, such as VIP grants, that the
     * requests read.
     */
    private BackendService backend;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer();
        backend = new BackendService(server);
        System.setProperty(BackendHost.PROPERTY, server.startServer());
    }

    @After
    public void stopBackend() {
        System.clearProperty(BackendHost.PROPERTY);
        server.stop();
    }

    /** Runs one of the app's requests and gives what its listener got: the answer or the error. */
    private static <T extends ApiResponse> Object run(java.util.function.Function<BaseRequest.Listener<T>, BaseRequest<T>> request)
            throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        request.apply(new BaseRequest.Listener<T>() {
            @Override
            public void onSuccess(T response) {
                result.complete(response);
            }

            @Override
            public void onFailure(String message) {
                result.complete(message);
            }
        }).requestWithoutRefresh();
        // The answer comes on the main thread, as on a device.
        LiveTestSupport.waitFor(result::isDone);
        // get() does not block here, because waitFor only returns once the future is done.
        return result.get();
    }

    @Test
    public void callsReachTheBackendAndItsAnswersAreParsed() throws Exception {
        PaypalPayResponse login = ApiClient.getService(UserApi.class).googleLogin("code").execute().body();
        assertTrue(login.isPaypalReady());
        // Later requests carry this stored session value; the failure test shows that an unknown
        // value is refused.
        LiveToolsPrefs.setSsudb(login.payInfo.account);

        PaypalAccountResponse account = (PaypalAccountResponse) ApiClientTest.<PaypalAccountResponse>run(
                l -> new TagRequest(l, "me@example.org"));
        assertEquals("me@example.org", account.account.email);

        // A VIP application stays pending; only the backend grants it.
        ApiClientTest.<ApiResponse>run(l -> new ShareDetailsRequest(l, "UC1", "3", "me@example.org", "fb", "streamer"));
        MemberStatsResponse status = (MemberStatsResponse) ApiClientTest.<MemberStatsResponse>run(l -> new ShareVideoRequest(l, "UC1"));
        // Level 2 while the application is pending, and level 3 after grantVip; the same request
        // is read before and after the grant.
        assertEquals(2, status.stats.level);
        backend.grantVip("UC1");
        status = (MemberStatsResponse) ApiClientTest.<MemberStatsResponse>run(l -> new ShareVideoRequest(l, "UC1"));
        assertEquals(3, status.stats.level);
    }

    @Test
    public void anUnknownSessionIsRefusedAndTheRetriedRequestFails() throws Exception {
        // The backend does not know this session, so the request and its retry are both refused.
        LiveToolsPrefs.setSsudb("stale-session");
        assertEquals("code is not 200:",
                ApiClientTest.<PaypalAccountResponse>run(l -> new TagRequest(l, "me@example.org")));
    }
}
