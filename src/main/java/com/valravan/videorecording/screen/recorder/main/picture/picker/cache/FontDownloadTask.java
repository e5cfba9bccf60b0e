/*
 * Downloads a font file with an HTTP GET through the shared Volley queue and passes the raw
 * response bytes to the caller's listener. start wraps the url and listener in a ByteArrayRequest
 * and queues it. Failures go only to a fixed error listener that logs them, so the caller hears
 * nothing on error.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.volley.VolleyHolder;

public class FontDownloadTask {
    private String url;
    private Response.Listener<byte[]> listener;

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.info("FontDownloadTask", "error:" + error.getMessage());
        }
    };

    public FontDownloadTask(String url, Response.Listener<byte[]> listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        VolleyHolder.addRequest(new ByteArrayRequest(url, listener, errorListener));
    }

    static class ByteArrayRequest extends Request<byte[]> {
        private Response.Listener<byte[]> listener;

        public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            byte[] data = response.data;
            // A response without a body is turned into a ParseError, which reaches only the
            // logging error listener.
            if (data == null) {
                return Response.error(new ParseError(response));
            }
            // Parsing the cache headers lets Volley serve a later request for the same url from
            // its cache when the server allows it.
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] response) {
            listener.onResponse(response);
        }
    }
}
