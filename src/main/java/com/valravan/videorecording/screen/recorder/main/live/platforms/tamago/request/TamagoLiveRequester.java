/*
 * Prepares a Tamago live in up to two network steps. When the request has no user id, it first
 * fetches room info and stores the user id and profile link. Then, when no rtmp url is stored, it
 * fetches one using the profile link, game id, language and stream name. When the last needed step
 * succeeds, it calls onSuccess. Any error cancels all requests tagged with TAG and is sorted by
 * code. pendingCount tracks calls in flight and is set to -1 once a run ends by error or cancel.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.TamagoApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.model.TamagoUserInfo;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.concurrent.atomic.AtomicInteger;

public class TamagoLiveRequester {
	private static final String TAG = "tamlrequest";

	private TamagoAuthRequest authRequest;
	private TamagoLiveRequester.LiveRequestCallback callback;
	private AtomicInteger pendingCount = new AtomicInteger();
	
	public TamagoLiveRequester(TamagoAuthRequest authRequest) {
		this.authRequest = authRequest;
	}
	
	public void start(LiveRequestCallback callback) {
		this.callback = callback;
		// Reset on each start so the count covers only this run.
		pendingCount.set(0);
		// A null user id is treated as the sign that user info was never loaded.
		if (authRequest.getUserId() == null) {
			Logger.info(TAG, "get tamago user info...");
			pendingCount.incrementAndGet();
			TamagoApi.getRoomInfo(TAG, tamagoCallback);
		} else {
			requestRtmpUrl();
		}
	}
	
	private void requestRtmpUrl() {
		// An rtmp url already on the request skips the call and succeeds at once, as on a second
		// start with the same request.
		if (TextUtils.isEmpty(authRequest.getRtmpUrl())) {
			Logger.info(TAG, "get live rtmp url...");
			pendingCount.incrementAndGet();
			TamagoApi.obtainRtmpServer(TAG, authRequest.getProfileUrl(), authRequest.getGameId(), authRequest.getLanguage(), authRequest.getStreamName(), rtmpCallback);
		} else {
			if (callback != null) {
				callback.onSuccess();
			}
		}
	}
	
	private void handleError(int code, VolleyError error) {
		TamagoRequestManager.cancelAll(TAG);
		pendingCount.set(-1);
		if (callback != null) {
			// Code 1 asks for a retry. Code 401 shows the login-expired toast and reports login
			// expiry. Any other code passes the VolleyError on.
			switch (code) {
				case 1:
					callback.onRetryRequired();
					break;
				case 401:
					ToastUtil.showToastRes(R.string.durec_fb_login_expired);
					callback.onLoginExpired();
					break;
				default:
					callback.onFailure(error);
					break;
			}
		}
	}
	
	private TamagoApi.RoomInfoCallback tamagoCallback = new TamagoApi.RoomInfoCallback() {
		@Override
		public void onRoomInfo(TamagoUserInfo userInfo) {
			// With a null userInfo the user id stays null and pendingCount is not decremented, yet
			// the rtmp request still goes out.
			if (userInfo != null) {
				// Storing the user id marks user info as loaded for start().
				authRequest.setUserId(userInfo.userId);
				authRequest.setProfileUrl(userInfo.profileUrl);
				pendingCount.decrementAndGet();
			}
			requestRtmpUrl();
		}

		@Override
		public void onError(int code, VolleyError error) {
			handleError(code, error);
		}
	};
	
	private TamagoApi.RtmpUrlCallback rtmpCallback = new TamagoApi.RtmpUrlCallback() {
		@Override
		public void onRtmpUrl(String rtmpUrl) {
			Logger.info(TAG, "get rtmpUrl success");
			authRequest.setRtmpUrl(rtmpUrl);
			pendingCount.decrementAndGet();
			if (callback != null) {
				callback.onSuccess();
			}
		}

		@Override
		public void onError(int code, VolleyError error) {
			handleError(code, error);
		}
	};

	public void cancel() {
		Logger.info(TAG, "Tamago cancelRequest...");
		TamagoRequestManager.cancelAll(TAG);
		pendingCount.set(-1);
		// With callback null, a late response still writes to authRequest but reports to no one.
		callback = null;
	}

	public void release() {
		cancel();
	}

	public interface LiveRequestCallback {
		void onSuccess();
		void onRetryRequired();
		void onFailure(Exception error);
		void onLoginExpired();
	}
}
