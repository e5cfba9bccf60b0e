package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity;

/**
 * Holds a reference to the owning activity, read by FacebookLiveSettingActivity$4$1.
 */
class FacebookLiveSettingActivity$4 {
	final FacebookLiveSettingActivity this$0;

	FacebookLiveSettingActivity$4(FacebookLiveSettingActivity activity) {
		this.this$0 = activity;
	}
}
