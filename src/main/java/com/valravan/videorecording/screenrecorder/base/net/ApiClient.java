package com.valravan.videorecording.screenrecorder.base.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.daldato.DXStatService.stat.LocaleUtil;
import com.daldato.DXStatService.stat.TokenManager;
import com.daldato.DXStatService.utils.NetworkInfo2;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.StatusCodeException;
import com.valravan.videorecording.screenrecorder.base.gson.GsonProvider;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import d.aa;
import d.ac;
import d.t;
import d.u;
import d.x;

import f.m;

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
     * Created lazily by getInstance without a lock, so two threads racing on the first call may
     * each build a client; getService only calls it while holding the services lock.
     */
    private static ApiClient instance;

    private final m retrofit;

    /**
     * Caches one Retrofit proxy per interface; every access goes through the lock on this map.
     */
    private final static HashMap<Class, Object> services = new HashMap<>();

    private ApiClient() {
        final HeaderInterceptor headerInterceptor = new HeaderInterceptor();
        x.a_2 builder = new x.a_2()
                .a(headerInterceptor)
                .a(new TimeoutInterceptor())
                .c(15L, TimeUnit.SECONDS)
                .a(15L, TimeUnit.SECONDS)
                .b(15L, TimeUnit.SECONDS);
        // 响应不成功时抛出StatusCodeException
        builder.a(new u() {
            @Override
            public ac intercept(u.a_2 chain) throws IOException {
                aa request = chain.a();
                ac response = chain.a(request);
                if (!response.c()) {
                    throw new StatusCodeException(response.b());
                }
                return response;
            }
        });

        retrofit = new m
                .a_2()
                .a(builder.a())
                .a(f.a.a.a_2.a(GsonProvider.getGson()))
                .a("https://api.recorder.example")
                .a();
    }

    private static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Returns the same proxy instance for a given interface on every call.
     */
    public static <T> T getService(Class<T> serviceClass) {
        synchronized (services) {
            Object service = services.get(serviceClass);
            if (service == null) {
                service = getInstance().retrofit.a(serviceClass);
                services.put(serviceClass, service);
            }
            return (T) service;
        }
    }

    public static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * 公共header及参数添加
     */
    private static class HeaderInterceptor implements u {

        private String height;
        private String width;
        private String dpi;
        private String androidId;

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
        public ac intercept(u.a_2 chain) throws IOException {
            Context context = DuRecorderApplication.getAppContext();
            aa request = chain.a();

            // Rebuilds the URL from scheme, host and path, which drops the original query string;
            // only the parameters added below reach the server.
            t.a_2 b = request.a().p()
                    .a(request.a().c())
                    .d(request.a().g());

            b.a("h", height);
            b.a("w", width);
            b.a("model", Build.MODEL);
            b.a("vendor", Build.MANUFACTURER);
            b.a("sdk", String.valueOf(Build.VERSION.SDK_INT));
            b.a("dpi", dpi);
            b.a("sv", "1.0.0");
            b.a("svn", "V1.0.0");
            b.a("pkg", "com.screenshot.REC.screen.recorder.free.durecorder");
            b.a("v", String.valueOf(96));
            b.a("vn", "1.7.2.3");
            b.a("lc", LocaleUtil.getLocale(context));
            // Added as an already-encoded query value, so the token is URL-encoded here exactly
            // once rather than again by the builder.
            b.b("tk", URLEncoder.encode(TokenManager.getToken(context), "UTF-8"));
            b.a("os", "android");
            String op = NetworkInfo2.getNetworkOperator(context);
            // The operator parameter is omitted entirely when the value is empty instead of being
            // sent blank.
            if (!TextUtils.isEmpty(op)) {
                b.a("op", op);
            }
            b.a("locale", context.getString(R.string.durec_current_language));
            b.a("ntt", NetworkInfo2.getNetworkType(context));
            b.a("aid", androidId);

            aa.a_2 requestBuilder = request.e()
                    .a(request.b(), request.d())
                    .a(b.c());
            // The session value is sent as a header, not a query parameter, and only when present.
            String bduss = LiveToolsPrefs.getSsudb();
            if (!TextUtils.isEmpty(bduss)) {
                requestBuilder.b("bduss", bduss);
            }
            return chain.a(requestBuilder.a());
        }
    }

    /**
     * /live/multi/start 请求使用更长的超时时间
     */
    private class TimeoutInterceptor implements u {

        @Override
        public ac intercept(u.a_2 chain) throws IOException {
            {
                aa request = chain.a();
                if (request.a().a().getPath().contains("/live/multi/start")) {
                    // Raises the timeout to 120 seconds for this call only; all other paths keep
                    // the 15-second client defaults.
                    chain = chain.a(120, TimeUnit.SECONDS);
                }
                return chain.a(request);
            }
        }
    }
}
