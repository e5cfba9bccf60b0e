/*
 * Sends one JSON request to the Twitch API through Volley, with headers the caller adds before
 * queueing. The constructor passes the url through BackendHost.rewrite and sets the retry policy.
 * Each reply's body is decoded and parsed here, and a parsed object reaches the caller's listener
 * through deliverResponse and notifySuccess.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchJsonRequest extends JsonObjectRequest {
    private Response.Listener<JSONObject> listener;
    /**
     * The map belongs to this request, so headers set on it apply only to this request.
     */
    private final Map<String, String> headers = new HashMap<>();

    @Override
    protected void deliverResponse(JSONObject responses) {
        notifySuccess((JSONObject) responses);
    }

    public TwitchJsonRequest(int method,
                               String url,
                               JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(method, BackendHost.rewrite(url), jsonRequest, listener, errorListener);

        this.listener = listener;
        // DefaultRetryPolicy takes a 15000 ms first timeout, at most one retry and a backoff
        // multiplier of 1.0.
        com.android.volley.DefaultRetryPolicy r = new com.android.volley.DefaultRetryPolicy(15000, 1, 1.0f);
        setRetryPolicy(r);
    }

    public void setClientId(String clientId) {
        headers.put("Client-ID", clientId);
    }

    public void setAuthorization(String auth) {
        headers.put("Authorization", auth);
    }

    public void useJsonContentType() {
        headers.put("Content-Type", "application/json");
    }

    @Override
    public Map<String, String> getHeaders() {
        // "Accept" is put back on every call, while Client-ID, Authorization and Content-Type stay
        // as this request set them.
        headers.put("Accept", "application/vnd.twitchtv.v5+json");
        return headers;
    }

    /**
     * Hands the parsed body to the listener given to the constructor; a null listener makes this
     * throw.
     */
    protected void notifySuccess(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            // Decodes as UTF-8 whatever charset the reply names; an empty body gives an empty
            // string, which the parse below rejects.
            String strCont = new String(response.data, "UTF-8");
            JSONObject json = new JSONObject(strCont);
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Either failure becomes a ParseError, which Volley delivers to the error listener
            // instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }
}
