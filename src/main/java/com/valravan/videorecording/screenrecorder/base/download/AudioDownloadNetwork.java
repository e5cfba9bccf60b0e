package com.valravan.videorecording.screenrecorder.base.download;

import android.os.SystemClock;

import com.a.a.a_2;
import com.a.a.f_2;
import com.a.a.h;
import com.a.a.i;
import com.a.a.j;
import com.a.a.l;
import com.a.a.o;
import com.a.a.p;
import com.a.a.q;
import com.a.a.s;
import com.a.a.t;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * Network that resumes downloads into a partial file, and retries only on 401 or 403 responses by
 * way of the request's retry policy.
 */
public class AudioDownloadNetwork implements f_2 {
    private com.a.a.a.f_2 httpStack;
    private o responseDelivery;

    @Override
    @Deprecated
    public i a(l<?> request) throws s {
        // Any request given to this network must be an AudioDownloadRequest; other types fail the
        // cast.
        return performDownloadRequest((AudioDownloadRequest) request);
    }

    public AudioDownloadNetwork(com.a.a.a.f_2 httpStack, o responseDelivery) {
        this.httpStack = httpStack;
        this.responseDelivery = responseDelivery;
    }

    public i performDownloadRequest(AudioDownloadRequest request) throws s {
        Logger.info("AudioDownloadNetWork", "performDownloadRequest");
        // Loops only when an auth retry is allowed; every other path returns or throws.
        while (true) {
            Logger.info("AudioDownloadNetWork", "now");
            Map<String, String> responseHeaders = Collections.emptyMap();
            long requestStart = SystemClock.elapsedRealtime();
            HttpResponse httpResponse = null;
            byte[] responseContents = null;
            try {
                // The range header must be rebuilt before each attempt so a retry resumes from the
                // bytes already in the partial file.
                request.addRangeHeader();
                httpResponse = httpStack.a(request, request.i());
                Logger.info("AudioDownloadNetWork", "requestHeaders:" + request.i());
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                Logger.info("AudioDownloadNetWork", "statusCode:" + statusCode);
                responseHeaders = parseHeaders(httpResponse.getAllHeaders());
                // The body is written to disk before the status check, so the partial file may
                // have grown even when this attempt then fails.
                responseContents = request.downloadToFile(httpResponse, responseDelivery);
                long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                logSlowResponse(requestLifetime, request, responseContents, statusLine);
                // Any status outside 200 to 299, including 206 Partial Content's neighbours like
                // 304, is sent to the failure path below.
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException();
                }
                return new i(statusCode, responseContents,  null, false);
            } catch (IOException e) {
                if (httpResponse != null) {
                    final int statusCode = httpResponse.getStatusLine().getStatusCode();
                    t.c("Unexpected response code %d for %s", statusCode, request.d());
                    // downloadToFile shown here always returns null, so this branch sees no
                    // contents and throws h.
                    if (responseContents != null) {
                        i networkResponse = new i(statusCode, responseContents, responseHeaders, false, SystemClock.elapsedRealtime() - requestStart);
                        if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
                            attemptRetry("auth", request, new a_2(networkResponse));
                        } else {
                            throw new q(networkResponse);
                        }
                    } else {
                        throw new h((i) null);
                    }
                } else {
                    throw new j(e);
                }
            }
        }
    }


    private void logSlowResponse(long requestLifetime, l<?> request, byte[] responseContents, StatusLine statusLine) {
        // Only responses slower than 3000 ms are logged.
        if (requestLifetime > 3000) {
            t.b("AudioDownloadNetWork", "HTTP response for request=<%s> [lifetime=%d], [size=%s], [rc=%d], [retryCount=%s]",
                    request, requestLifetime, responseContents != null ? responseContents.length : "null",
                    statusLine.getStatusCode(), request.u().b());
        }
    }

    /**
     * The retry policy decides: if it throws, the give-up is logged and the error propagates,
     * ending the loop in the caller.
     */
    private static void attemptRetry(String eventName, l<?> request, s exception) throws s {
        p retryPolicy = request.u();
        int oldTimeout = request.t();
        try {
            retryPolicy.a(exception);
        } catch (s e) {
            String logMessage = String.format("%s-timeout-giveup [timeout=%s]", eventName, oldTimeout);
            request.a(logMessage);
            throw e;
        }
        String logMessage = String.format("%s-retry [timeout=%s]", eventName, oldTimeout);
        request.a(logMessage);
    }

    protected static Map<String, String> parseHeaders(Header[] headers) {
        // Case-insensitive keys, so "content-range" and "Content-Range" are the same entry; a
        // repeated header keeps its last value.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
}
