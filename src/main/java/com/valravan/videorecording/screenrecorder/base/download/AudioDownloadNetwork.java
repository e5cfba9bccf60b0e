/*
 * Implements a Volley network layer that turns an AudioDownloadRequest into a resumable file
 * download instead of an in-memory response. performDownloadRequest sets the Range header, sends
 * the request through the HttpStack, and hands the open HTTP response to downloadToFile, which
 * streams the body into a temp file. A 2xx status becomes a NetworkResponse and other outcomes
 * become Volley errors. The request's parseNetworkResponse later renames the temp file to its
 * final name.
 */
package com.valravan.videorecording.screenrecorder.base.download;

import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ResponseDelivery;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class AudioDownloadNetwork implements Network {
    private com.android.volley.toolbox.HttpStack httpStack;
    /**
     * Not read by this class itself; it is passed through to downloadToFile on every attempt.
     */
    private ResponseDelivery responseDelivery;

    @Override
    @Deprecated
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // Volley's dispatcher calls this entry point, and the cast makes any request other than an
        // AudioDownloadRequest fail with ClassCastException.
        return performDownloadRequest((AudioDownloadRequest) request);
    }

    public AudioDownloadNetwork(com.android.volley.toolbox.HttpStack httpStack, ResponseDelivery responseDelivery) {
        this.httpStack = httpStack;
        this.responseDelivery = responseDelivery;
    }

    public NetworkResponse performDownloadRequest(AudioDownloadRequest request) throws VolleyError {
        Logger.info("AudioDownloadNetWork", "performDownloadRequest");
        // Each pass is one HTTP attempt. The loop repeats only when attemptRetry returns normally;
        // every other path returns or throws.
        while (true) {
            Logger.info("AudioDownloadNetWork", "now");
            Map<String, String> responseHeaders = Collections.emptyMap();
            long requestStart = SystemClock.elapsedRealtime();
            HttpResponse httpResponse = null;
            byte[] responseContents = null;
            try {
                // Recomputed on each attempt, so a retry resumes from the temp file's current
                // length.
                request.addRangeHeader();
                httpResponse = httpStack.performRequest(request, request.getHeaders());
                Logger.info("AudioDownloadNetWork", "requestHeaders:" + request.getHeaders());
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                Logger.info("AudioDownloadNetWork", "statusCode:" + statusCode);
                responseHeaders = parseHeaders(httpResponse.getAllHeaders());
                // The body is written to disk before the status code is checked. responseContents
                // stays null because downloadToFile returns nothing.
                responseContents = request.downloadToFile(httpResponse, responseDelivery);
                long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
                logSlowResponse(requestLifetime, request, responseContents, statusLine);
                if (statusCode < 200 || statusCode > 299) {
                    throw new IOException();
                }
                // The success response carries no body or headers; the downloaded data lives only
                // in the temp file.
                return new NetworkResponse(statusCode, responseContents,  null, false);
            } catch (IOException e) {
                // A null httpResponse means the failure came before any response arrived, such as
                // a refused connection, so it maps to NoConnectionError.
                if (httpResponse != null) {
                    final int statusCode = httpResponse.getStatusLine().getStatusCode();
                    VolleyLog.e("Unexpected response code %d for %s", statusCode, request.getUrl());
                    // downloadToFile always returns null, so this branch sees no contents and
                    // throws NetworkError.
                    if (responseContents != null) {
                        NetworkResponse networkResponse = new NetworkResponse(statusCode, responseContents, responseHeaders, false, SystemClock.elapsedRealtime() - requestStart);
                        if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
                            // Only 401 and 403 are retried. attemptRetry either throws the
                            // policy's error or returns, and the while loop then runs again.
                            attemptRetry("auth", request, new AuthFailureError(networkResponse));
                        } else {
                            throw new ServerError(networkResponse);
                        }
                    } else {
                        throw new NetworkError((NetworkResponse) null);
                    }
                } else {
                    throw new NoConnectionError(e);
                }
            }
        }
    }


    /**
     * Debug-logs attempts slower than 3000 ms, for example a 4500 ms download. When contents are
     * null, the size prints as "null".
     */
    private void logSlowResponse(long requestLifetime, Request<?> request, byte[] responseContents, StatusLine statusLine) {
        if (requestLifetime > 3000) {
            VolleyLog.d("AudioDownloadNetWork", "HTTP response for request=<%s> [lifetime=%d], [size=%s], [rc=%d], [retryCount=%s]",
                    request, requestLifetime, responseContents != null ? responseContents.length : "null",
                    statusLine.getStatusCode(), request.getRetryPolicy().getCurrentRetryCount());
        }
    }

    /**
     * Asks the request's RetryPolicy to retry; the policy throws once its retries are used up. In
     * both outcomes the request's tag is overwritten with a message such as "auth-retry
     * [timeout=2500]", which replaces any tag the caller set.
     */
    private static void attemptRetry(String eventName, Request<?> request, VolleyError exception) throws VolleyError {
        RetryPolicy retryPolicy = request.getRetryPolicy();
        int oldTimeout = request.getTimeoutMs();
        try {
            retryPolicy.retry(exception);
        } catch (VolleyError e) {
            String logMessage = String.format("%s-timeout-giveup [timeout=%s]", eventName, oldTimeout);
            request.setTag(logMessage);
            throw e;
        }
        String logMessage = String.format("%s-retry [timeout=%s]", eventName, oldTimeout);
        request.setTag(logMessage);
    }

    /**
     * Builds a case-insensitive header map, so "Content-Type" and "content-type" share one key.
     * When a name repeats, the later header's value wins.
     */
    protected static Map<String, String> parseHeaders(Header[] headers) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < headers.length; i++) {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
}
