/*
 * Owns one Volley RequestQueue for Tamago calls, built on the application context on first use
 * with double-checked locking on a volatile field. Requests are tagged before queueing so
 * cancelAll can drop a group. An empty or null tag falls back to TAG both when adding and when
 * cancelling.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

public class TamagoRequestManager {
	private static final String TAG = "tamrequmanager";
	private static volatile RequestQueue requestQueue;

	private TamagoRequestManager() {}

	public static RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			synchronized (TamagoRequestManager.class) {
				if (requestQueue == null) {
					requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(DuRecorderApplication.getAppContext());
				}
			}
		}
		return requestQueue;
	}

	public static void addToQueue(Request request) {
		addToQueueWithTag(request, TAG);
	}

	public static void addToQueueWithTag(Request request, String tag) {
		if (request == null) return;
		// the Object overload sets the request's tag
		request.setTag(TextUtils.isEmpty(tag) ? TAG : (Object) tag);
		getRequestQueue().add(request);
	}

	public static void cancelAll(String tag) {
		// Same fallback as addToQueueWithTag, so cancelAll(null) cancels requests added through
		// addToQueue.
		String tagName = TextUtils.isEmpty(tag) ? TAG : tag; 
		getRequestQueue().cancelAll(tagName);
	}

}
