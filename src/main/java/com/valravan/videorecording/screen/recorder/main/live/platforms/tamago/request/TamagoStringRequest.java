/*
 * Volley string request for the Tamago backend. The URL passes through BackendHost.rewrite and
 * headers come from a per-request map. The map given to setExtraHeaders is sent as form
 * parameters, and the body is decoded as UTF-8.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.valravan.videorecording.screenrecorder.base.net.BackendHost;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class TamagoStringRequest extends StringRequest {
	private Response.Listener<String> listener;
	/**
	 * The map belongs to this request, so a header put here reaches only this request.
	 */
	private final Map<String, String> defaultHeaders = new HashMap<>();
	private Map<String, String> extraHeaders = new HashMap<>();

	public TamagoStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, BackendHost.rewrite(url), listener, errorListener);
		this.listener = listener;
		// The policy sets a 15000 ms timeout, one retry and multiplier 1.0, so the retry's timeout
		// grows to 15000 + 15000 × 1.0 = 30000 ms.
		setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
	}

	public void setExtraHeaders(Map<String, String> extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	@Override
	protected Map<String, String> getParams() {
		// For methods that send a body, Volley form-urlencodes this map into it. A null or empty
		// map sends no body.
		return extraHeaders;
	}

	public void addAuthHeader() {
		// The token is read when this runs. If this method is never called, no Authorization
		// header is sent.
		defaultHeaders.put("Authorization", bearerToken());
	}
	
	private static String bearerToken() {
		TamagoLiveSettings settings = TamagoLiveSettings.getInstance();
		String ccsToken = settings.getCcsToken(); 
		return "Bearer " + ccsToken;
	}
	
	@Override
	public Map<String, String> getHeaders() {
		// These are put again on each call into the same map, so an Authorization entry added
		// earlier stays.
		defaultHeaders.put("accept", "application/json");
		defaultHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		return defaultHeaders;
	}
	
	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is decoded as UTF-8 whatever charset the response declares. Cache headers
			// still come from HttpHeaderParser.
			String str = new String(response.data, "UTF-8");
			return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
	}
	
}
