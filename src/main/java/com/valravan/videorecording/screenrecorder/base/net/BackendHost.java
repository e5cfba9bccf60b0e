/*
 * Sends every outgoing web call to one configured server while a system property is set, and
 * leaves calls untouched otherwise. The static rewrite does the url mapping and intercept applies
 * it to each OkHttp request, so both always agree. The property is read anew on every call, so
 * setting or clearing it takes effect on the next request.
 */
package com.valravan.videorecording.screenrecorder.base.net;

import java.io.IOException;
import java.net.URI;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Where the app's web calls go. Normally each call goes to the host that the code names. When the
 * system property {@value #PROPERTY} holds a server's url (as for runs and tests here, where the
 * real hosts can't be reached), every call goes to that server instead, with the original host as
 * the first path segment: https://backend.example/user/login becomes
 * {server}/backend.example/user/login.
 */
public class BackendHost implements Interceptor {
    public static final String PROPERTY = "durec.server";

    /**
     * The url unchanged while the setting is off, or for a call that already goes to the server.
     */
    public static String rewrite(String url) {
        String server = System.getProperty(PROPERTY);
        // A url that already starts with the server is returned as it is, so rewriting twice never
        // nests the host a second time.
        if (server == null || server.isEmpty() || url == null || url.startsWith(server)) {
            return url;
        }
        URI uri = URI.create(url);
        // A relative url has no host to move into the path, so it is left as it is.
        if (uri.getHost() == null) {
            return url;
        }
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return server + "/" + uri.getHost() + rest;
    }

    /** For the OkHttp clients: sends each request where {@link #rewrite} says. */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        String target = rewrite(url);
        // An unchanged url goes on with the same request object, not a rebuilt copy.
        if (target.equals(url)) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().url(target).build());
    }
}
