/*
 * Plain holder for one promotional entry as filled in by ExtraInfoDataParser. Its fields are
 * public and written directly, and toString spells out every field for log output.
 */
package com.valravan.videorecording.screen.recorder.main.scene.result.extrainfo.data;

import com.valravan.videorecording.screen.recorder.main.common.CommonIntentFactory;

public class ExtraInfoData {

	public String type;
	public String name;
	public String icon;
	public String imgSrc;
	/**
	 * A negative value means the loader may pick this entry any number of times.
	 */
	public int maxShow;
	/**
	 * The loader prefers lower values and breaks ties at random.
	 */
	public int priority;
	public boolean forceShow;

	public String title;
	public String shortDesc;
	public String description;
	public boolean showAdMark;

	public String pkgName;

	/**
	 * Null when the JSON entry has no action object.
	 */
	public Action action;

	@Override
	public String toString() {
		return "ExtraInfoData name:" + name +
				" type:" + type +
				" icon:" + icon +
				" imgSrc:" + imgSrc +
				" maxShow:" + maxShow +
				" priority:" + priority +
				" forceShow:" + forceShow +
				" title:" + title +
				" shortDesc:" + shortDesc +
				" description:" + description +
				" showAdMark:" + showAdMark +
				" pkgName:" + pkgName + " " +
				(action != null ? action.toString() : "action null");
	}

	public static class Action {

		/**
		 * Null when the action object has no jump.
		 */
		public CommonIntentFactory.ActionData jump;

		@Override
		public String toString() {
			return "Action jump:" + (jump != null ? jump.toString() : "jump null");
		}
	}

}
