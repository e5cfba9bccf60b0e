/*
 * Sends analytics events for the Tamago live create page, the live setting page, the tools dialog,
 * the mobile-network start dialog and the logout dialog. Each method builds a new Bundle and fills
 * fixed page/btn or event keys plus any argument. It then passes that same Bundle first to
 * ReportUtils.reportEventWithBundle and then to AsyncReporter. The event name is one of show,
 * click, fail, success or other. The methods keep no state and need no call order.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.activity;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.AsyncReporter;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;

/**
 * Analytics events for the Tamago live pages.
 */
public class TamagoReporter {

	/**
	 * bundle
	 * -page: page name
	 */
	public static void reportLiveCreateShow() {
		// Page views go out under "show" with only the page key. All create-page clicks below
		// share this page name.
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_create");
		ReportUtils.reportEventWithBundle("show", params);
		// Both reporters get the same Bundle instance and event name, so each event is handed to
		// two reporters.
		AsyncReporter.getInstance().report("show", params);
	}
	
	/**
	 * bundle
	 * -page: page name
	 * -btn: setting
	 */
	public static void reportSettingClick() {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_create");
		// The btn value is what tells apart the clicks that share the tamago_live_create page.
		params.putString("btn", "setting");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -page: page name
	 * -btn: title
	 */
	public static void reportTitleClick() {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_create");
		params.putString("btn", "title");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -page: page name
	 * -btn: game_category
	 */
	public static void reportGameCategoryClick() {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_create");
		params.putString("btn", "game_category");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -event: tamago_game_category_load_fail
	 */
	public static void reportCategoryLoadFail() {
		Bundle params = new Bundle();
		// Outcome events carry an event key instead of page/btn. The reported name is "fail" here
		// and "success" in the matching success methods.
		params.putString("event", "tamago_game_category_load_fail");
		ReportUtils.reportEventWithBundle("fail", params);
		AsyncReporter.getInstance().report("fail", params);
	}
	
	/**
	 * bundle
	 * -event: tamago_select_game_category_success
	 */
	public static void reportCategorySelectSuccess() {
		Bundle params = new Bundle();
		params.putString("event", "tamago_select_game_category_success");
		// Success after choosing a category. The method takes no argument, so the chosen category
		// is not part of the event.
		ReportUtils.reportEventWithBundle("success", params);
		AsyncReporter.getInstance().report("success", params);
	}
	
	/**
	 * bundle
	 * -page: page name
	 * -btn: close
	 * -source: source
	 */
	public static void reportCloseClick(String source) {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_create");
		params.putString("btn", "close");
		// source is stored as passed, with no check, so a null is kept as a null String entry.
		params.putString("source", source);
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -page: page name
	 * -btn: start_live
	 */
	public static void reportStartLiveClick() {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_create");
		params.putString("btn", "start_live");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -event: tamago_start_live_success
	 */
	public static void reportStartLiveSuccess() {
		Bundle params = new Bundle();
		// Success of starting the live. Its fail counterpart below adds a cause key.
		params.putString("event", "tamago_start_live_success");
		ReportUtils.reportEventWithBundle("success", params);
		AsyncReporter.getInstance().report("success", params);
	}
	
	/**
	 * bundle
	 * -event: tamago_start_live_fail
	 * -cause: cause
	 */
	public static void reportStartLiveFail(String cause) {
		Bundle params = new Bundle();
		params.putString("event", "tamago_start_live_fail");
		// cause goes in unchanged, so whatever text the caller builds is what both reporters
		// receive.
		params.putString("cause", cause);
		ReportUtils.reportEventWithBundle("fail", params);
		AsyncReporter.getInstance().report("fail", params);
	}
	
	/**
	 * bundle
	 * -page: live_start_mobile_dialog
	 */
	public static void reportMobileDialogShow() {
		Bundle params = new Bundle();
		// The mobile-network dialog has its own page name. Its ok and cancel clicks reuse it and
		// add btn.
		params.putString("page", "live_start_mobile_dialog");
		ReportUtils.reportEventWithBundle("show", params);
		AsyncReporter.getInstance().report("show", params);
	}
	
	/**
	 * bundle
	 * -page: live_start_mobile_dialog
	 * -btn: ok
	 */
	public static void reportMobileDialogOk() {
		Bundle params = new Bundle();
		params.putString("page", "live_start_mobile_dialog");
		params.putString("btn", "ok");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -page: live_start_mobile_dialog
	 * -btn: cancel
	 */
	public static void reportMobileDialogCancel() {
		Bundle params = new Bundle();
		params.putString("page", "live_start_mobile_dialog");
		params.putString("btn", "cancel");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -page: tamago_live_setting
	 * -btn: share
	 * -state: 1 / 0
	 */
	public static void reportShareToggle(boolean open) {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_setting");
		params.putString("btn", "share");
		// The flag goes in as an int, not a boolean: reportShareToggle(true) sends state=1 and
		// false sends state=0.
		params.putInt("state", open ? 1 : 0);
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	* bundle
	 * -page: tamago_live_setting
	 * -btn: logout
	 */
	public static void reportLogoutClick() {
		Bundle params = new Bundle();
		// Setting-page clicks use page tamago_live_setting rather than the create page.
		params.putString("page", "tamago_live_setting");
		params.putString("btn", "logout");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -page: live_logout_dialog
	 * -btn: ok
	 */
	public static void reportLogoutConfirm() {
		Bundle params = new Bundle();
		// The confirm button is reported under the logout dialog's page, separate from
		// reportLogoutClick's setting-page event.
		params.putString("page", "live_logout_dialog");
		params.putString("btn", "ok");
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
	
	/**
	 * bundle
	 * -event: tamago_live_exception_state
	 * -cause: cause
	 */
	public static void reportLiveException(String cause) {
		Bundle params = new Bundle();
		params.putString("event", "tamago_live_exception_state");
		params.putString("cause", cause);
		// Abnormal states go out under the event name "other", as does the passive stop below.
		ReportUtils.reportEventWithBundle("other", params);
		AsyncReporter.getInstance().report("other", params);
	}
	
	/**
	 * bundle
	 * -event: tamago_live_stop_by_passive
	 */
	public static void reportPassiveStop() {
		Bundle params = new Bundle();
		params.putString("event", "tamago_live_stop_by_passive");
		ReportUtils.reportEventWithBundle("other", params);
		AsyncReporter.getInstance().report("other", params);
	}
	
	/**
	 * bundle
	 * -page: tamago_live_tools_dialog
	 * -btn: camera
	 * -enable: 1 / 0
	 */
	public static void reportCameraToggle(boolean enabled) {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_tools_dialog");
		params.putString("btn", "camera");
		// Same int encoding as the share toggle: enabled true gives enable=1 and false gives
		// enable=0.
		params.putInt("enable", enabled ? 1 : 0);
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}

	/**
	 * bundle
	 * -page: tamago_live_tools_dialog
	 * -btn: audio
	 * -enable: 1 / 0
	 */
	public static void reportAudioToggle(boolean enabled) {
		Bundle params = new Bundle();
		params.putString("page", "tamago_live_tools_dialog");
		params.putString("btn", "audio");
		// Only the btn value differs from the camera toggle, so btn alone tells the two apart.
		params.putInt("enable", enabled ? 1 : 0);
		ReportUtils.reportEventWithBundle("click", params);
		AsyncReporter.getInstance().report("click", params);
	}
}
