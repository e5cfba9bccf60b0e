/*
 * Picks a "prod" or "test" environment once at class load from FeatureFlags, then configure hands
 * a fixed map of service hosts and that environment to ServiceCore before initialising it with the
 * context.
 */
package com.valravan.videorecording.screen.recorder.config;

import android.content.Context;

import com.daldato.dxservice.core.ServiceCore;

import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
    private static String environment;

    static {
        if (FeatureFlags.isProduction) {
            environment = "prod";
        } else
            environment = "test";
    }

    /**
     * The hosts and environment are set before init, so ServiceCore receives them before init is
     * called.
     */
    public static void configure(Context context) {
        Map<String, String> host = new HashMap<>();
        host.put("feedback", "http://service.example/feedback");
        host.put("appInfo", "http://service.example/api/tokens");
        host.put("data", "http://service.example/api/data");
        host.put("token", "http://service.example/api/tokens");
        ServiceCore.setHosts(host);
        ServiceCore.setEnvironment(environment);

        ServiceCore.init(context, false);
    }
}
