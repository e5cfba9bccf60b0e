/*
 * Supplies one Retrofit YouTubeApi service against the googleapis YouTube base URL.
 * AuthInterceptor adds a Bearer token from YouTubeSessionState and, when the answer is a 401 whose
 * JSON error message is "Invalid Credentials", marks the token expired. It then either starts an
 * offline-access flow through RefreshGuard and returns the 401, or refreshes synchronously through
 * LoginChecker and resends the request once with LiveSettings' access token. Debug builds add body
 * logging, and BackendHost runs last.
 */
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

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class YouTubeApiClient {

    /**
     * Created under the class lock in getInstance, so concurrent first calls build one client.
     */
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
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor())
                .writeTimeout(15L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS);

        // Logging at BODY level records full request and response bodies, and is added only when
        // FeatureFlags.DEBUG is set.
        if (FeatureFlags.DEBUG) {
            okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor(message -> Logger.info("YtbClient", message));
            loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }

        builder.addInterceptor(new BackendHost());

        Retrofit retrofit = new Retrofit
                .Builder()
                .client(builder.build())
                .baseUrl("https://www.googleapis.com/youtube/v3/")
                // Answers reach the screens on the main thread, as Retrofit's Android platform hands
                // them over on a device.
                .callbackExecutor(ThreadUtils::post)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        // The service is created once per client, so getApi always returns the same proxy.
        api = retrofit.create(YouTubeApi.class);
    }

    public static YouTubeApi getApi() {
        return getInstance().api;
    }

    private class AuthInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // Without a non-empty session value the request is sent with no Authorization header.
            String token = YouTubeSessionState.getInstance().getBduss();
            if (!TextUtils.isEmpty(token)) {
                builder.header("Authorization", "Bearer " + token);
            }
            Response response = chain.proceed(builder.build());
            if (isInvalidCredentials(response)) {
                YouTubeSessionState.getInstance().expireToken();
                // When this reports true the refresh is only started in the background and the
                // original 401 response is returned to the caller without a retry.
                if (YouTubeSessionState.getInstance().isOfflineAccessMissing()) {
                    RefreshGuard.refresh();
                } else {
                    if (LoginChecker.tryRelogin()) {
                        // Starts from the request as it was sent, so path, body and other headers
                        // stay and only the Authorization value is replaced.
                        Request.Builder b = response.request().newBuilder();
                        b.removeHeader("Authorization");
                        b.header("Authorization", "Bearer " + LiveSettings.getInstance().getGoogleAccessToken());
                        // The 401 response is closed before the second proceed so its body and
                        // connection are released.
                        response.close();
                        response = chain.proceed(b.build());
                    }
                }
            }
            // This is either the first response or the single retry; a failed relogin leaves the
            // 401 in place.
            return response;
        }

        /**
         * True only for a 401 with a body that parses as a JSON object whose "error" entry has the
         * message exactly "Invalid Credentials"; a missing "error" yields a null error, and any
         * parse failure is swallowed, both giving false.
         */
        private boolean isInvalidCredentials(Response response) {
            if (response != null && response.code() == 401) {
                if (response.body() == null) {
                    return false;
                }
                try {
                    // Peeking reads a copy of the body, so the caller can still read it after a
                    // 401 check.
                    String body = response.peekBody(Long.MAX_VALUE).string();
                    JsonElement element = new JsonParser().parse(body);
                    JsonObject jsonObject = element.getAsJsonObject();
                    YouTubeJsonError error = new Gson().fromJson(jsonObject.get("error"), YouTubeJsonError.class);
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
         * Holding the class lock makes concurrent callers wait; each checks isTokenExpired after
         * getting the lock and returns true at once when it reports false.
         */
        public static boolean tryRelogin() {
            synchronized (LoginChecker.class) {
                if (YouTubeSessionState.getInstance().isTokenExpired()) {
                    boolean result = false;
                    // At most three refreshes, stopping at the first success: fail then succeed
                    // gives two calls and true, and three failures give false.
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
        /**
         * Set while an offline-access flow is pending so another 401 does not start a second one;
         * only the two callbacks clear it.
         */
        private static final AtomicBoolean refreshing = new AtomicBoolean(false);

        static void refresh() {
            doRefresh();
        }

        private static void doRefresh() {
            // A refresh already in progress makes this call return without doing anything.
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
