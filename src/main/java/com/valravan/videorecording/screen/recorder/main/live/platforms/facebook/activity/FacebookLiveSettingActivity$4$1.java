package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookErrorHandler;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

/**
 * Maps Facebook error callbacks to toasts: auth problems and error codes show the authorize
 * prompt, network and other failures show the connect message.
 */
class FacebookLiveSettingActivity$4$1 extends FacebookErrorHandler.EmptyCallback {
	final FacebookLiveSettingActivity$4 outer;

	FacebookLiveSettingActivity$4$1(FacebookLiveSettingActivity$4 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void onUnauthorized() {
		// outer.this$0 is the owning activity, used here to read string resources.
		ToastUtil.showLongToastText(outer.this$0.getString(R.string.durec_facebook_live_authorize_prompt));
	}

	@Override
	public void onError(Exception e) {
		ToastUtil.showLongToastText(outer.this$0.getString(R.string.durec_failed_to_connect_facebook));
	}

	@Override
	public void onErrorCode(int code) {
		ToastUtil.showLongToastText(outer.this$0.getString(R.string.durec_facebook_live_authorize_prompt));
	}

	@Override
	public void onNetworkError() {
		ToastUtil.showLongToastText(outer.this$0.getString(R.string.durec_failed_to_connect_facebook));
	}
}
