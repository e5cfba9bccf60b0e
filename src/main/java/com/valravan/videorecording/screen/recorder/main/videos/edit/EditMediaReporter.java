/*
 * Sends analytics events for the video edit screen's music and image features. Each static method
 * builds a fresh Bundle of fixed string fields and passes it to ReportUtils.reportEventWithBundle
 * under one event name. Most methods send a "click" event keyed by page and btn, and the rest use
 * "show", "success", "other" or "media_info". The methods share no state, so they need no call
 * order.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit;

import android.os.Bundle;

import com.valravan.videorecording.screen.recorder.report.ReportUtils;

/**
 * 编辑时媒体相关的reporter
 */

public class EditMediaReporter {
	/**
	 * Reports a music file that could not be used. The extension is stored under the key "name",
	 * not "ext", and mime, type and errMsg are stored as passed.
	 */
	public static void reportMusicFormatError(String ext, String mime, String type, String errMsg) {
		Bundle bundle = new Bundle();
		bundle.putString("trigger_point", "add_music_format_error");
		bundle.putString("name", ext);
		bundle.putString("mime", mime);
		bundle.putString("type", type);
		bundle.putString("error_msg", errMsg);
		ReportUtils.reportEventWithBundle("media_info", bundle);
	}

	/**
	 * The image events below are tagged with page "video_edit_add_image", but this entrance tap is
	 * tagged with page "video_edit".
	 */
	public static void reportAddImageEntrance() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit");
		bundle.putString("btn", "add_image_entrance");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportAddImageClick() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "add_image");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportSelectImage() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "select_image");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportDeleteImage() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "delete_image");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportAdjustImageSize() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "adjust_size");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportAdjustImageLocation() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "adjust_location");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportAdjustImageDuration() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "adjust_duration");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	/**
	 * This is the only event here tagged with the adjust dialog page,
	 * "video_edit_add_image_adjust_dialog", rather than the add-image page.
	 */
	public static void reportAdjustImageOk() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image_adjust_dialog");
		bundle.putString("btn", "adjust_ok");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportImageTimeSlider() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "time_slider");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	public static void reportAddedImageClick() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_image");
		bundle.putString("btn", "added_image");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	/**
	 * Adds an "item" field and stores the count with putInt, so the receiver gets a number rather
	 * than a string; for example, times 3 is sent as value 3.
	 */
	public static void reportSaveImage(int times) {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit");
		bundle.putString("btn", "save");
		bundle.putString("item", "add_image");
		bundle.putInt("value", times);
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	/**
	 * Shares page and btn with reportMusicNotFoundClick, and the two differ only in event name,
	 * "show" versus "click".
	 */
	public static void reportMusicNotFoundShow() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_music");
		bundle.putString("btn", "not_find_message");
		ReportUtils.reportEventWithBundle("show", bundle);
	}

	public static void reportMusicNotFoundClick() {
		Bundle bundle = new Bundle();
		bundle.putString("page", "video_edit_add_music");
		bundle.putString("btn", "not_find_message");
		ReportUtils.reportEventWithBundle("click", bundle);
	}

	/**
	 * Uses the "success" event with a single "event" key in place of the page and btn pair.
	 */
	public static void reportSelectMusicFromNotFound() {
		Bundle bundle = new Bundle();
		bundle.putString("event", "select_music_by_click_not_find_msg");
		ReportUtils.reportEventWithBundle("success", bundle);
	}

	/**
	 * Sends the full chosen path as the value of an "other" event.
	 */
	public static void reportUserSelectedMusic(String path) {
		Bundle bundle = new Bundle();
		bundle.putString("event", "user_selected_music_path");
		bundle.putString("value", path);
		ReportUtils.reportEventWithBundle("other", bundle);
	}
}
