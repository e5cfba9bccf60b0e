/*
 * Builds one Retrofit client for the app's own backend and hands out cached service proxies made
 * from it. Each call passes, in order, through HeaderInterceptor, which appends device and app
 * query parameters and an optional header, then TimeoutInterceptor, which lengthens the read
 * timeout for one path, then a check that turns any non-2xx answer into StatusCodeException, and
 * last BackendHost. getService creates each service interface only once, in a static map guarded
 * by its own lock, and Retrofit callbacks are handed to ThreadUtils.post.
 */
package com.valravan.videorecording.screenrecorder.base.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.daldato.DXStatService.stat.LocaleUtil;
import com.daldato.DXStatService.stat.TokenManager;
import com.daldato.DXStatService.utils.NetworkInfoUtils;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.StatusCodeException;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;
import com.valravan.videorecording.screenrecorder.base.gson.GsonProvider;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * 统一提供的接口，接口参数可能不一样。
 * 使用retrofit作为网络请求框架。
 */
public class ApiClient {

    /**
     * Created on the first getService call that misses the cache, and reused for every later
     * service.
     */
    private static ApiClient instance;

    private final Retrofit retrofit;

    /**
     * Maps each service interface to the proxy Retrofit made for it, so repeated getService calls
     * for one interface return the same object; all access holds this map's lock.
     */
    private final static HashMap<Class, Object> services = new HashMap<>();

    private ApiClient() {
        // The display size, density and Android ID are read once here, so every later request
        // carries the values from the moment the client was built.
        final HeaderInterceptor headerInterceptor = new HeaderInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .addInterceptor(new TimeoutInterceptor())
                .writeTimeout(15L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS);
        // 响应不成功时抛出StatusCodeException
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                // isSuccessful covers codes 200 to 299; a 404, for example, becomes
                // StatusCodeException(404) and the response is never handed back to Retrofit.
                if (!response.isSuccessful()) {
                    throw new StatusCodeException(response.code());
                }
                return response;
            }
        });

        // Last, so that a run or test with the setting on sends the finished request to the
        // local server.
        builder.addInterceptor(new BackendHost());

        // Service paths are resolved against this base URL, and Gson from GsonProvider turns
        // response bodies into the declared return types.
        retrofit = new Retrofit
                .Builder()
                .client(builder.build())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(GsonProvider.getGson()))
                .baseUrl("https://api.recorder.example")
                // Answers reach the screens on the main thread, as Retrofit's Android platform hands
                // them over on a device.
                .callbackExecutor(ThreadUtils::post)
                .build();
    }

    private static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The first call for an interface builds the client if needed and creates the proxy; every
     * later call returns the cached one, cast back to the requested type.
     */
    public static <T> T getService(Class<T> serviceClass) {
        synchronized (services) {
            Object service = services.get(serviceClass);
            if (service == null) {
                service = getInstance().retrofit.create(serviceClass);
                services.put(serviceClass, service);
            }
            return (T) service;
        }
    }

    /**
     * Reads the Settings.Secure ANDROID_ID value; the header interceptor sends it as "aid" and
     * UrlBuilder caches it for its own URLs.
     */
    public static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * 公共header及参数添加
     */
    private static class HeaderInterceptor implements Interceptor {

        private String height;
        private String width;
        private String dpi;
        private String androidId;

        /**
         * Uses the default display of the application context, so h and w follow the orientation
         * the screen had when the client was created.
         */
        public HeaderInterceptor() {
            Context context = DuRecorderApplication.getAppContext();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            height = String.valueOf(displayMetrics.heightPixels);
            width = String.valueOf(displayMetrics.widthPixels);
            dpi = Integer.toString(displayMetrics.densityDpi);
            androidId = getAndroidId(context);
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Context context = DuRecorderApplication.getAppContext();
            Request request = chain.request();

            // Starts from the existing URL, so the service's path and query stay and the common
            // parameters are appended after them; a name the service already uses is sent twice.
            HttpUrl.Builder b = request.url().newBuilder()
                    .scheme(request.url().scheme())
                    .host(request.url().host());

            b.addQueryParameter("h", height);
            b.addQueryParameter("w", width);
            b.addQueryParameter("model", Build.MODEL);
            b.addQueryParameter("vendor", Build.MANUFACTURER);
            b.addQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT));
            b.addQueryParameter("dpi", dpi);
            b.addQueryParameter("sv", "1.0.0");
            b.addQueryParameter("svn", "V1.0.0");
            b.addQueryParameter("pkg", "com.screenshot.REC.screen.recorder.free.durecorder");
            b.addQueryParameter("v", String.valueOf(96));
            b.addQueryParameter("vn", "1.7.2.3");
            b.addQueryParameter("lc", LocaleUtil.getLocale(context));
            // The token is percent-encoded here and added with the encoded variant, so OkHttp does
            // not encode it a second time.
            b.addEncodedQueryParameter("tk", URLEncoder.encode(TokenManager.getToken(context), "UTF-8"));
            b.addQueryParameter("os", "android");
            String op = NetworkInfoUtils.getNetworkOperator(context);
            // The op parameter is left out entirely when the value is null or empty.
            if (!TextUtils.isEmpty(op)) {
                b.addQueryParameter("op", op);
            }
            b.addQueryParameter("locale", context.getString(R.string.durec_current_language));
            b.addQueryParameter("ntt", NetworkInfoUtils.getNetworkType(context));
            b.addQueryParameter("aid", androidId);

            // Keeps the original method and body; only the URL and possibly one header change.
            Request.Builder requestBuilder = request.newBuilder()
                    .method(request.method(), request.body())
                    .url(b.build());
            // The bduss header is set only when the stored value is non-empty, otherwise the
            // request goes out without it.
            String bduss = LiveToolsPrefs.getSsudb();
            if (!TextUtils.isEmpty(bduss)) {
                requestBuilder.header("bduss", bduss);
            }
            return chain.proceed(requestBuilder.build());
        }
    }

    /**
     * /live/multi/start 请求使用更长的超时时间
     */
    private class TimeoutInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            {
                Request request = chain.request();
                // Matches anywhere in the path, so a path such as /v2/live/multi/start also gets
                // 120 seconds; withReadTimeout changes only this call, and all others keep 15
                // seconds.
                if (request.url().url().getPath().contains("/live/multi/start")) {
                    chain = chain.withReadTimeout(120, TimeUnit.SECONDS);
                }
                return chain.proceed(request);
            }
        }
    }
}
