package com.valravan.videorecording.screen.recorder.main.live.platforms.twitch.request;

import com.a.a.a.e_2;
import com.a.a.a.i;
import com.a.a.k;
import com.a.a.n;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchJsonRequest extends i {
    private n.b_2<JSONObject> listener;
    /**
     * The map is static, so headers set on one request also apply to every later request in the
     * process.
     */
    private static Map<String, String> headers = new HashMap<>();

    @Override
    protected void b(Object responses) {
        notifySuccess((JSONObject) responses);
    }

    public TwitchJsonRequest(int method,
                               String url,
                               JSONObject jsonRequest,
                               n.b_2<JSONObject> listener,
                               n.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        this.listener = listener;
        // 15000 ms timeout, 1 retry and a backoff multiplier of 1.0.
        com.a.a.d_2 r = new com.a.a.d_2(15000, 1, 1.0f);
        a(r);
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
    public Map<String, String> i() {
        // "Accept" is put back on every call, while Client-ID, Authorization and Content-Type stay
        // from whichever request set them most recently.
        headers.put("Accept", "application/vnd.twitchtv.v5+json");
        return headers;
    }

    protected void notifySuccess(JSONObject response) {
        listener.a(response);
    }

    /**
     * The body is decoded as UTF-8 whatever charset the response declares; undecodable or non-JSON
     * bodies become an error result instead of throwing.
     */
    @Override
    protected n<JSONObject> a(com.a.a.i response) {
        try {
            String strCont = new String(response.b, "UTF-8");
            JSONObject json = new JSONObject(strCont);
            return n.a(json, e_2.a(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return n.a(new k(e));
        }
    }
}
