/*
 * Holds process-wide backend settings in static fields: a map from service name to host, an
 * environment string and the application context from init. setHosts replaces the map as a whole,
 * and it shares the class lock with getHost, so a lookup sees either the old map or the new one.
 * init must run before getContext returns anything but null.
 */
package com.daldato.dxservice.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of the app's service backend: the host of each service ("feedback", "appInfo",
 * "data", "token") and the environment.
 */
public class ServiceCore {

    private static final Map<String, String> hosts = new HashMap<String, String>();
    private static String environment;
    private static Context context;

    public static synchronized void setHosts(Map<String, String> serviceHosts) {
        hosts.clear();
        hosts.putAll(serviceHosts);
    }

    public static void setEnvironment(String env) {
        environment = env;
    }

    public static String getEnvironment() {
        return environment;
    }

    /**
     * The second argument (debug) is kept for callers; the service has no debug mode here.
     */
    public static void init(Context ctx, boolean debug) {
        // The application context is kept instead of the one passed in, so a static field doesn't
        // hold an activity alive.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The address of a service, or null when none is configured.
     */
    public static synchronized String getHost(String service) {
        return hosts.get(service);
    }
}
