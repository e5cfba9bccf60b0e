package com.valravan.videorecording.screenrecorder.base.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valravan.videorecording.screen.recorder.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.account.youtube.YouTubeSessionState;
import com.valravan.videorecording.screen.recorder.main.live.common.manager.LiveEventReporter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonError;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.main.live.tools.BdussManager;
import com.valravan.videorecording.screen.recorder.main.live.tools.LoginHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.network.api.YouTubeApi;

import d.aa;
import d.ac;
import d.u;
import d.x;

import f.m;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class YouTubeApiClient {

    private static YouTubeApiClient instance;

    private YouTubeApi api;

    private static YouTubeApiClient getInstance() {
        synchronized (YouTubeApiClient.class) {
            if (instance == null) {
                instance = new YouTubeApiClient();
            }
            return instance;
        }
    }

    private YouTubeApiClient() {
        x.a_2 builder = new x.a_2()
                .a(new AuthInterceptor())
                .c(15L, TimeUnit.SECONDS)
                .a(15L, TimeUnit.SECONDS)
                .b(15L, TimeUnit.SECONDS);

        if (FeatureFlags.DEBUG) {
            d.b.a_2 loggingInterceptor = new d.b.a_2(message -> Logger.info("YtbClient", message));
            loggingInterceptor.a(d.b.a_2.a_3.BODY);
            builder.a(loggingInterceptor);
        }

        m retrofit = new m
                .a_2()
                .a(builder.a())
                .a("https://www.googleapis.com/youtube/v3/")
                .a(f.a.a.a_2.a())
                .a();
        api = retrofit.a(YouTubeApi.class);
    }

    public static YouTubeApi getApi() {
        return getInstance().api;
    }

    private class AuthInterceptor implements u {

        @Override
        public ac intercept(a_2 chain) throws IOException {
            aa.a_2 builder = chain.a().e();
            String token = YouTubeSessionState.getInstance().getBduss();
            if (!TextUtils.isEmpty(token)) {
                builder.b("Authorization", "Bearer " + token);
            }
            ac response = chain.a(builder.a());
            // On a 401 with message "Invalid Credentials", the token is marked expired. If offline
            // access is missing, a background refresh starts and this response is still returned;
            // otherwise a successful relogin retries once with the stored access token.
            if (isInvalidCredentials(response)) {
                YouTubeSessionState.getInstance().expireToken();
                if (YouTubeSessionState.getInstance().isOfflineAccessMissing()) {
                    RefreshGuard.refresh();
                } else {
                    if (LoginChecker.tryRelogin()) {
                        // Builds the retry from the request that was actually sent and replaces
                        // its old Authorization header.
                        aa.a_2 b = response.a().e();
                        b.b("Authorization");
                        b.b("Authorization", "Bearer " + LiveSettings.getInstance().getGoogleAccessToken());
                        response = chain.a(b.a());
                    }
                }
            }
            return response;
        }

        private boolean isInvalidCredentials(ac response) {
            if (response != null && response.b() == 401) {
                if (response.g() == null) {
                    return false;
                }
                try {
                    // Reading the body consumes it, so the caller gets a response whose body can
                    // no longer be read after a 401 check.
                    String body = response.g().string();
                    JsonElement parser = new JsonParser().a(body);
                    JsonObject jsonObject = parser.k();
                    YouTubeJsonError error = new Gson().a(jsonObject.a("error"), YouTubeJsonError.class);
                    if (error != null && TextUtils.equals(error.getMessage(), "Invalid Credentials")) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    private static class LoginChecker {

        /**
         * Serialised, so concurrent 401s trigger at most one refresh run at a time. A thread that
         * enters after the token has been renewed returns true without refreshing. Up to 3
         * synchronous attempts are made.
         */
        public static boolean tryRelogin() {
            synchronized (LoginChecker.class) {
                if (YouTubeSessionState.getInstance().isTokenExpired()) {
                    boolean result = false;
                    for (int i = 0; i < 3; i++) {
                        result = BdussManager.refreshBdussSync();
                        if (result) {
                            break;
                        }
                    }
                    return result;
                } else {
                    return true;
                }
            }
        }
    }

    private static class RefreshGuard {
        private static final AtomicBoolean refreshing = new AtomicBoolean(false);

        static void refresh() {
            doRefresh();
        }

        private static void doRefresh() {
            // The get and set are separate steps, so two callers can both pass this check; the
            // flag is cleared only by the login callback.
            if (refreshing.get()) {
                return;
            }
            refreshing.set(true);
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    LiveEventReporter.reportRefreshToken(true);
                    LoginHelper.startOfflineAccess(new BdussManager.Callback() {
                        @Override
                        public void onSuccess() {
                            refreshing.set(false);
                            LiveEventReporter.reportRefreshTokenSuccess(true);
                        }

                        @Override
                        public void onFailure(String msg) {
                            refreshing.set(false);
                            LiveEventReporter.reportRefreshTokenFailure(true, msg);
                        }
                    });
                }
            });
        }
    }
}
