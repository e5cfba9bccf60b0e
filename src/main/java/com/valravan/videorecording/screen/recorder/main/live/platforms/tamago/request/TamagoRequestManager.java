package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request;

import android.text.TextUtils;

import com.a.a.l;
import com.a.a.m;
import com.valravan.videorecording.screen.recorder.DuRecorderApplication;

public class TamagoRequestManager {
	private static final String TAG = "tamrequmanager";
	/**
	 * Volatile so the double-checked lazy init hands out a fully built queue.
	 */
	private static volatile m requestQueue;

	private TamagoRequestManager() {}

	public static m getRequestQueue() {
		if (requestQueue == null) {
			synchronized (TamagoRequestManager.class) {
				if (requestQueue == null) {
					// Uses the application context so the queue does not hold an Activity.
					requestQueue = com.a.a.a.m.a(DuRecorderApplication.getAppContext());
				}
			}
		}
		return requestQueue;
	}

	public static void addToQueue(l request) {
		addToQueueWithTag(request, TAG);
	}

	public static void addToQueueWithTag(l request, String tag) {
		if (request == null) return;
		// the Object overload sets the request's tag
		request.a(TextUtils.isEmpty(tag) ? TAG : (Object) tag);
		getRequestQueue().a(request);
	}

	public static void cancelAll(String tag) {
		// An empty tag falls back to TAG, the same fallback addToQueueWithTag uses, so tagless
		// requests can still be cancelled.
		String tagName = TextUtils.isEmpty(tag) ? TAG : tag; 
		getRequestQueue().a(tagName);
	}

}
