package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request;

import com.a.a.a.e_2;
import com.a.a.a.l;
import com.a.a.d_2;
import com.a.a.i;
import com.a.a.k;
import com.a.a.n;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.util.TamagoLiveSettings;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class TamagoStringRequest extends l {
	private n.b_2<String> listener;
	/**
	 * Static map shared by every instance, so a header put here reaches all later requests.
	 */
	private static Map<String, String> defaultHeaders = new HashMap<>();
	private Map<String, String> extraHeaders = new HashMap<>();

	public TamagoStringRequest(int method, String url, n.b_2<String> listener, n.a_2 errorListener) {
		super(method, url, listener, errorListener);
		this.listener = listener;
		// Sets a 15000 ms timeout, 1 retry and a 1.0 backoff multiplier.
		a(new d_2(15000, 1, 1.0f));
	}

	public void setExtraHeaders(Map<String, String> extraHeaders) {
		this.extraHeaders = extraHeaders;
	}

	@Override
	protected Map<String, String> n() {
		return extraHeaders;
	}

	public void addAuthHeader() {
		// The token is read when this is called, not when the request is sent.
		defaultHeaders.put("Authorization", bearerToken());
	}
	
	private static String bearerToken() {
		TamagoLiveSettings settings = TamagoLiveSettings.hasRecordingFile();
		String ccsToken = settings.getCcsToken(); 
		// A null stored token gives "Bearer null".
		return "Bearer " + ccsToken;
	}
	
	@Override
	public Map<String, String> i() {
		defaultHeaders.put("accept", "application/json");
		defaultHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		return defaultHeaders;
	}
	
	@Override
	protected void b(Object o) {
		String response = (String) o;
		c(response);
	}

	@Override
	protected void c(String response) {
		listener.a(response);
	}

	@Override
	protected n<String> a(i response) {
		try {
			// Decodes the body as UTF-8 regardless of any charset the server declares.
			String str = new String(response.b, "UTF-8");
			return n.a(str, e_2.a(response));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this branch is not expected to run.
			return n.a(new k(e));
		}
	}
	
}
