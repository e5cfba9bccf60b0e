/*
 * Keeps one shared edit info in a static field: replace copies data into it and creates it on
 * first use, copy hands back a separate copy, and reset drops it.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.model;

public class EditInfoStore {

	private static VideoEditPlayerInfo instance;
	
	private static void ensureInstance() {
		if (instance == null) {
			instance = new VideoEditPlayerInfo();
		}
	}
	
	/**
	 * With nothing stored, copyFrom(null) returns at once, so the result is a blank info.
	 */
	public static VideoEditPlayerInfo copy() {
		VideoEditPlayerInfo videoEditInfo = new VideoEditPlayerInfo();
		videoEditInfo.copyFrom(instance);
		return videoEditInfo;
	}
	
	public static void replace(VideoEditPlayerInfo info) {
		ensureInstance();
		instance.copyFrom(info);
	}
	
	public static void reset() {
		instance = null;
	}
}
