package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.activity;

/**
 * Holds a reference to the owning activity.
 */
class FacebookLiveSettingActivity$1 {
	final FacebookLiveSettingActivity activity;

	FacebookLiveSettingActivity$1(FacebookLiveSettingActivity activity) {
		this.activity = activity;
	}
}
